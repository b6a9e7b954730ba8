package com.brilanex.analyzer.gpu;

/**
 * How far the camera image is turned, clockwise.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
