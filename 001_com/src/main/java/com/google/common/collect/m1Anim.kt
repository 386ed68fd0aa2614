/*
 * Turns JSON keyframe data into animatable values: each function hands the reader and composition
 * to KeyframesParser with a value parser and a scale, then wraps the parsed keyframes. Colors,
 * integers and gradients keep their values at scale 1, points are scaled by Utils.dpScale(), and
 * floats only when asked. For gradients, k also gives the start and end of a keyframe one shared
 * set of stop positions when their counts differ.
 */
@file:JvmName("m1Anim")

package com.google.common.collect

import animatable.AnimatableColorValue
import animatable.AnimatableFloatValue
import animatable.AnimatableGradientColorValue
import animatable.AnimatableIntegerValue
import animatable.AnimatablePointValue
import com.oplus.anim.AnimationComposition
import com.oplus.anim.parser.moshi.JsonReader
import com.oplus.anim.parser.moshi.Utf8JsonReader
import parser.ColorParser
import parser.FloatParser
import parser.GradientColorParser
import parser.IntegerParser
import parser.KeyframesParser
import parser.PointFParser
import utils.Utils
import value.Keyframe
import java.util.Arrays

fun i(reader: Utf8JsonReader, composition: AnimationComposition): AnimatableColorValue =
    AnimatableColorValue(KeyframesParser.parse(reader, composition, 1.0f, ColorParser.INSTANCE, false))

/**
 * With isDp, every value is scaled by Utils.dpScale(). Otherwise the values are kept as they are.
 */
fun j(reader: JsonReader, composition: AnimationComposition, isDp: Boolean): AnimatableFloatValue =
    AnimatableFloatValue(
        KeyframesParser.parse(reader, composition, if (isDp) Utils.dpScale() else 1.0f, FloatParser.INSTANCE, false)
    )

/**
 * The parser is created per call, so the colorPoints set here belong to this call only.
 */
fun k(reader: Utf8JsonReader, composition: AnimationComposition, colorPoints: Int): AnimatableGradientColorValue {
    val parser = GradientColorParser()
    parser.colorPoints = colorPoints
    // The parsed list is changed in place by index and then wrapped, so replaced keyframes are
    // what the value holds.
    val keyframes = KeyframesParser.parse(reader, composition, 1.0f, parser, false)
    for (index in 0 until keyframes.size) {
        var keyframe = keyframes[index]
        val start = keyframe.startValue
        val end = keyframe.endValue
        // 起止两帧的位置数量不同时，合并两者的位置并去重，让两帧使用同一组位置
        if (start != null && end != null) {
            val startPositions = start.positions
            val endPositions = end.positions
            // Example: start [0, 0.5, 1] and end [0, 1] merge to [0, 0, 0.5, 1, 1], then
            // deduplicate to [0, 0.5, 1]. Both frames are rebuilt with these three positions.
            if (startPositions.size != endPositions.size) {
                val total = startPositions.size + endPositions.size
                val merged = FloatArray(total)
                System.arraycopy(startPositions, 0, merged, 0, startPositions.size)
                System.arraycopy(endPositions, 0, merged, startPositions.size, endPositions.size)
                // Sorting puts equal positions next to each other, so the pass below drops
                // duplicates by comparing each value only with the last one kept.
                Arrays.sort(merged)
                // NaN equals nothing, so the first sorted value is always kept.
                var last = Float.NaN
                var count = 0
                // The pass compacts into merged itself; count never passes position, so no value
                // is overwritten before it is read.
                for (position in 0 until total) {
                    val value = merged[position]
                    if (value != last) {
                        merged[count] = value
                        count++
                        last = merged[position]
                    }
                }
                // Only the first count entries are distinct; the rest is left over from the merge.
                val positions = Arrays.copyOfRange(merged, 0, count)
                // The rebuilt keyframe keeps the interpolator and frame range; only the positions
                // of both values change.
                keyframe = Keyframe(
                    composition,
                    start.copyWithPositions(positions),
                    end.copyWithPositions(positions),
                    keyframe.interpolator,
                    keyframe.startFrame,
                    keyframe.endFrame
                )
            }
        }
        // Unchanged keyframes are written back as they were.
        keyframes[index] = keyframe
    }
    return AnimatableGradientColorValue(keyframes)
}

fun l(reader: Utf8JsonReader, composition: AnimationComposition): AnimatableIntegerValue =
    AnimatableIntegerValue(KeyframesParser.parse(reader, composition, 1.0f, IntegerParser.INSTANCE, false))

fun m(reader: Utf8JsonReader, composition: AnimationComposition): AnimatablePointValue =
    AnimatablePointValue(KeyframesParser.parse(reader, composition, Utils.dpScale(), PointFParser.INSTANCE, true))
