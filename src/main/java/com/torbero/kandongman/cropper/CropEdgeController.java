package com.torbero.kandongman.cropper;

import android.graphics.Rect;

/**
 * An abstract class for controlling how crop edges are adjusted based off user touch events.
 */
abstract class CropEdgeController {

    /**
     * Passed where adjustToRatio passes the target aspect ratio, so free-form dragging always uses
     * a fixed scale of 1.
     */
    private static final float UNIT_SCALE = 1f;
    private CropEdge verticalEdge;
    private CropEdge horizontalEdge;
    /**
     * One shared pair: chooseEdges reorders it in place, and getEdgePair returns this same
     * instance, so callers see the latest order.
     */
    private EdgePair edgePair;

    /**
     * Either edge may be null, since the aspect controllers pass null for the unused axis. A null
     * edge is skipped when adjusting.
     */
    CropEdgeController(CropEdge horizontalEdge, CropEdge verticalEdge){
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
        this.edgePair = new EdgePair(horizontalEdge,verticalEdge);

    }

    /**
     * Adjust the edges.
     *
     * @param x the x touch location
     * @param y the y touch location
     * @param boundary      the rectangle the edges are confined to.
     * @param targetRadius  the maximum distance from a target that should be considered a touch
     */
    void adjustEdges(
            float x,
            float y,
            Rect boundary,
            float targetRadius) {

        EdgePair activeEdges = getEdgePair();
        final CropEdge primaryEdge = activeEdges.primary;
        final CropEdge secondaryEdge = activeEdges.secondary;

        // The primary edge moves before the secondary. chooseEdges sets that order.
        if (primaryEdge != null) {
            primaryEdge.adjustCoordinate(x, y, boundary, targetRadius, UNIT_SCALE);
        }

        if (secondaryEdge != null) {
            secondaryEdge.adjustCoordinate(x, y, boundary, targetRadius, UNIT_SCALE);
        }
    }

    /**
     * Adjust edges to ensure they have the target aspect ratio
     */
    abstract void adjustToRatio(float x, float y, float
            targetAspectRatio, Rect boundary,  float targetRadius);

    /**
     * Get the active (focused) edge pair
     */
    EdgePair getEdgePair(){
        return edgePair;
    }

    /**
     * Choose which edge leads, depending on whether the aspect ratio at the
     * given point exceeds the target aspect ratio.
     */
    EdgePair chooseEdges(float x, float y, float targetAspectRatio){
        float potentialAspectRatio = computeAspectRatio(x, y);

        // On a tie the horizontal edge leads.
        if(potentialAspectRatio>targetAspectRatio){
            edgePair.primary = verticalEdge;
            edgePair.secondary =horizontalEdge;
        }
        else{
            edgePair.primary = horizontalEdge;
            edgePair.secondary = verticalEdge;
        }
        return edgePair;
    }

    /**
     * Compute the aspect ratio if the moveable edges are moved to the given
     * position.
     */
    private float computeAspectRatio(float x, float y) {

        // Compute the left / right edges based on the given x value (which may
        // or may not actually be used)
        final float aspectLeft = (verticalEdge == CropEdge.LEFT) ? x : CropEdge.LEFT.getCoordinate();
        // A null or non-matching edge keeps its current coordinate. Only the edge being dragged
        // takes the touch point.
        final float aspectTop = (horizontalEdge == CropEdge.TOP) ? y : CropEdge.TOP.getCoordinate();
        final float aspectRight = (verticalEdge == CropEdge.RIGHT) ? x : CropEdge.RIGHT.getCoordinate();
        final float aspectBottom = (horizontalEdge == CropEdge.BOTTOM) ? y : CropEdge.BOTTOM.getCoordinate();

        // Compute the aspect ratio of the resulting rectangle
        final float potentialAspectRatio = AspectRatioMath.calculateAspectRatio(aspectLeft,
                aspectTop,
                aspectRight,
                aspectBottom);
        return potentialAspectRatio;

    }
}
