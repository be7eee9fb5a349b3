/**
 * Damage ranges of the hero's hits as low/high pairs: 0-1 any other action, 2-3 action 1063,
 * 4-5 action 1065, 6-7 actions 1081 and 1082.
 */
final class Tuning {

    /**
     * The tests check each hit against its pair, low and high included.
     */
    static final int[] hitDamage = {
            8, 12,
            20, 28,
            14, 20,
            30, 40,
    };

    private Tuning() {
    }
}
