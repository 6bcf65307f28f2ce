package com.torbero.kandongman.cropper;

import android.graphics.Rect;

/**
 * A controller that enforces aspect ratios against the Crop Window width.
 */
class WidthAspectController extends CropEdgeController {

    private CropEdge edge;

    WidthAspectController(CropEdge edge) {
        // Registered as the horizontal edge with no vertical edge, so adjustEdges moves only this
        // edge.
        super(edge, null);
        this.edge = edge;
    }

    @Override
    void adjustToRatio(
            float x,
            float y,
            float targetAspectRatio,
            Rect boundary,
            float targetRadius) {
        edge.adjustCoordinate(x, y, boundary, targetRadius, targetAspectRatio);


        // Get the coordinates
        float left = CropEdge.LEFT.getCoordinate();
        float top = CropEdge.TOP.getCoordinate();
        float right = CropEdge.RIGHT.getCoordinate();
        float bottom = CropEdge.BOTTOM.getCoordinate();

        // Calculate the required width
        float targetWidth = AspectRatioMath.calculateWidth(top, bottom, targetAspectRatio);
        float currentWidth = right - left;

        // Adjust the left and right edges
        float adjustment = (targetWidth - currentWidth) / 2;
        left -= adjustment;
        right += adjustment;

        // Update the edges
        CropEdge.LEFT.setCoordinate(left);
        CropEdge.RIGHT.setCoordinate(right);

        // Snap only when the left side passes the margin and the snapped rectangle would still
        // fit. The right edge shifts by the opposite offset to keep the width, then the ratio is
        // reapplied through the dragged edge.
        if (CropEdge.LEFT.isOutsideMargin(boundary, targetRadius)
                && !edge.isNewRectangleOutOfBounds(CropEdge.LEFT,
                boundary,
                targetAspectRatio)) {

            // Adjust the right edge
            float offset = CropEdge.LEFT.snapToRect(boundary);
            CropEdge.RIGHT.offset(-offset);

            // Lock the aspect ratio
            edge.adjustCoordinate(targetAspectRatio);
        }

        // Runs after the left-side check, so it sees any shift that check made.
        if (CropEdge.RIGHT.isOutsideMargin(boundary, targetRadius)
                && !edge.isNewRectangleOutOfBounds(CropEdge.RIGHT,
                boundary,
                targetAspectRatio)) {

            // Adjust the left edge
            float offset = CropEdge.RIGHT.snapToRect(boundary);
            CropEdge.LEFT.offset(-offset);

            // Lock the aspect ratio
            edge.adjustCoordinate(targetAspectRatio);
        }

    }
}
