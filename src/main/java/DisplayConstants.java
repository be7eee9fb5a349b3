public interface DisplayConstants {

    /** Half the screen: the view centre measured from the camera's top-left corner. */
    int halfScreenWidth = GameCanvas.screenWidth / 2;
    int halfScreenHeight = GameCanvas.screenHeight / 2;

    /** The camera keeps the followed actor this many pixels below its top edge. */
    int cameraOffsetY = 115;
}
