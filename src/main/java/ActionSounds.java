/**
 * Sound cue played when the hero enters an action: rows of {action, sound}, the first row for an
 * action wins; an action without a row plays nothing (-1).
 */
final class ActionSounds {

    /**
     * Rows are pairs of shorts, so action codes and cue ids must fit a short. Because the first
     * row wins, a duplicate action placed lower never plays.
     */
    static final short[][] table = {
            {1003, 15},     // jump
            {1005, 15},     // jump forward
            {1009, 12},     // land
            {1023, 25},     // attacks and combo steps
            {1024, 25},
            {1030, 25},
            {1025, 29},     // block
            {1026, 29},
            {1034, 26},     // counter
            {1062, 25},     // special attacks
            {1063, 25},
            {1065, 25},
            {1078, 20},
            {1081, 26},     // throws
            {1082, 26},
    };

    private ActionSounds() {
    }
}
