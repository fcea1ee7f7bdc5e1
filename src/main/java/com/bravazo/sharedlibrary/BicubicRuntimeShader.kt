/*
 * Resamples a bitmap with a Catmull-Rom bicubic filter and adds a light unsharp mask, then
 * installs the result on a Paint. The AGSL program is compiled on the first call and cached; later
 * calls only rebind the bitmap input and uniforms. Each destination pixel maps back to source
 * coordinates as (fragCoord - offset) / scale. It is sharpened against the mean of four samples
 * offset by radius, and output alpha is always 1.
 */
package com.bravazo.sharedlibrary

import android.annotation.TargetApi
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.RuntimeShader
import kotlin.math.max

@TargetApi(33)
class BicubicRuntimeShader {
    /**
     * Filled with the compiled RuntimeShader on the first callShader call and reused afterwards;
     * nothing resets it.
     */
    var mShader: Any? = null

    /**
     * One scale s is applied to both axes. For example, with s=2 and dx=10, destination x=30
     * samples source x=(30-10)/2=10.
     */
    fun callShader(paint: Paint, bmShader: BitmapShader, sw: Float, sh: Float, s: Float, dx: Float, dy: Float, sharpenAmount: Float, sharpenRadius: Float) {
        if (mShader == null) {
            val src = """
uniform shader img;
uniform float2 srcSize;
uniform float2 scale;    // dest px per src px
uniform float2 offset;   // where src(0,0) maps in dest
uniform float  amount;   // unsharp amount (0..1)
uniform float  radius;   // neighbor offset in src px for unsharp

float wCubic(float x) {
    x = abs(x);
    const float B = 0.0;   // Catmull-Rom: B=0, C=0.5
    const float C = 0.5;
    if (x < 1.0) {
        return ((12.0 - 9.0*B - 6.0*C)*x*x*x +
                (-18.0 + 12.0*B + 6.0*C)*x*x +
                ( 6.0 -  2.0*B)) / 6.0;
    } else if (x < 2.0) {
        return ((-B - 6.0*C)*x*x*x +
                (6.0*B + 30.0*C)*x*x +
                (-12.0*B - 48.0*C)*x +
                ( 8.0*B + 24.0*C)) / 6.0;
    } else {
        return 0.0;
    }
}

half3 sampleBicubic(float2 srcPx) {
    // clamp to source bounds (pixel centers)
    srcPx = clamp(srcPx, float2(0.5), srcSize - float2(0.5));
    float2 p = floor(srcPx);
    float2 f = srcPx - p;

    half3 acc = half3(0.0);
    float wsum = 0.0;
    for (int j = -1; j <= 2; ++j) {
        float wy = wCubic(float(j) - f.y);
        float y = p.y + float(j);
        for (int i = -1; i <= 2; ++i) {
            float wx = wCubic(f.x - float(i));
            float x = p.x + float(i);
            float2 sp = clamp(float2(x,y), float2(0.5), srcSize - float2(0.5));
            half4 c = img.eval(sp);
            float w = wx * wy;
            acc += half3(c.rgb) * half(w);
            wsum += w;
        }
    }
    return acc / half(max(wsum, 1e-5));
}

half4 main(float2 fragCoord) {
    // map destination pixel to source pixel coordinates
    float2 srcPx = (fragCoord - offset) / scale;

    half3 c = sampleBicubic(srcPx);

    // Subtle unsharp via 5-tap Laplacian
    float r = max(radius, 0.0001);
    half3 cL = sampleBicubic(srcPx + float2(-r, 0.0));
    half3 cR = sampleBicubic(srcPx + float2( r, 0.0));
    half3 cT = sampleBicubic(srcPx + float2(0.0, -r));
    half3 cB = sampleBicubic(srcPx + float2(0.0,  r));
    half3 blur = (cL + cR + cT + cB) * 0.25;

    half3 sharp = clamp(c + half(amount) * (c - blur), 0.0, 1.0);
    return half4(sharp, 1.0);
}
""".trimIndent()
            mShader = RuntimeShader(src)
        }
        // The cast holds because the only assignment, above, stores a RuntimeShader.
        val shader = mShader as RuntimeShader
        shader.setInputShader("img", bmShader)
        shader.setFloatUniform("srcSize", sw, sh)
        shader.setFloatUniform("scale", s, s)
        shader.setFloatUniform("offset", dx, dy)
        shader.setFloatUniform("amount", sharpenAmount)
        // Kept at 0.0001 or more, the same floor the shader's main applies.
        shader.setFloatUniform("radius", max(0.0001f, sharpenRadius))
        // Every Paint configured here shares this one instance, so a later call's uniforms also
        // change what earlier paints draw.
        paint.shader = shader
    }
}
