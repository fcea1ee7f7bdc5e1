/*
 * Stand-in for ML Kit face detection's Face (com.google.mlkit:face-detection), which no registry
 * serves here. No detector runs (FaceUtils finds no faces), so no Face is ever made.
 */
package com.google.mlkit.vision.face;

public class Face {

    private Face() {
    }
}
