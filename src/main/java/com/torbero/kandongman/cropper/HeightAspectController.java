package com.torbero.kandongman.cropper;

import android.graphics.Rect;

/**
 * A controller that enforces aspect ratios against the Crop Window height.
 */
class HeightAspectController extends CropEdgeController {

    private CropEdge edge;

    HeightAspectController(CropEdge edge) {
        // Registered as the vertical edge with no horizontal edge, so adjustEdges moves only this
        // edge.
        super(null, edge);
        this.edge = edge;
    }

    @Override
    void adjustToRatio(float x, float y, float targetAspectRatio, Rect boundary,  float targetRadius) {
        edge.adjustCoordinate(x, y, boundary, targetRadius, targetAspectRatio);

        // Get the coordinates
        float left = CropEdge.LEFT.getCoordinate();
        float top = CropEdge.TOP.getCoordinate();
        float right = CropEdge.RIGHT.getCoordinate();
        float bottom = CropEdge.BOTTOM.getCoordinate();

        // Calculate the required height
        float targetHeight = AspectRatioMath.calculateHeight(left, right, targetAspectRatio);
        float currentHeight = bottom - top;

        // Adjust the top and bottom edges
        float adjustment = (targetHeight - currentHeight) / 2;
        top -= adjustment;
        bottom += adjustment;

        // Update the edges
        CropEdge.TOP.setCoordinate(top);
        CropEdge.BOTTOM.setCoordinate(bottom);

        // Snap only when the top passes the margin and the snapped rectangle would still fit.
        // Bottom shifts by the opposite offset to keep the height, then the ratio is reapplied.
        if (CropEdge.TOP.isOutsideMargin(boundary, targetRadius)
                && !edge.isNewRectangleOutOfBounds(CropEdge.TOP,
                boundary,
                targetAspectRatio)) {

            // Adjust the bottom edge
            float offset = CropEdge.TOP.snapToRect(boundary);
            CropEdge.BOTTOM.offset(-offset);

            // Lock the aspect ratio
            edge.adjustCoordinate(targetAspectRatio);
        }

        // Runs after the top check, so it sees any shift that check made.
        if (CropEdge.BOTTOM.isOutsideMargin(boundary, targetRadius)
                && !edge.isNewRectangleOutOfBounds(CropEdge.BOTTOM,
                boundary,
                targetAspectRatio)) {

            // Adjust the top edge
            float offset = CropEdge.BOTTOM.snapToRect(boundary);
            CropEdge.TOP.offset(-offset);

            // Lock the aspect ratio
            edge.adjustCoordinate(targetAspectRatio);
        }

    }
}
