package com.bravazo.gfolio;

public final class VideoActivity_IA {
}
