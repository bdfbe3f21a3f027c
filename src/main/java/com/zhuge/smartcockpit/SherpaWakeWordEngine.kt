/*
 * Spots spoken keywords in 16 kHz 16-bit PCM audio using a streaming keyword spotter loaded from
 * app assets. The spotter is built once, and one stream at a time is swapped by resetKeywords, fed
 * by accept and released by close. All three methods are synchronized on the engine, and nothing
 * reopens the spotter after close.
 */
package com.zhuge.smartcockpit

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

class SherpaWakeWordEngine(context: Context) : AutoCloseable {
    /**
     * Paths are resolved through the context's AssetManager, and this sample rate must match the
     * one passed to acceptWaveform.
     */
    private val spotter = KeywordSpotter(
        assetManager = context.assets,
        config = KeywordSpotterConfig(
            featConfig = FeatureConfig(
                sampleRate = 16_000,
                featureDim = 80,
                dither = 0.0f,
            ),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = "voice/sherpa-kws-cn/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                    decoder = "voice/sherpa-kws-cn/decoder-epoch-12-avg-2-chunk-16-left-64.onnx",
                    joiner = "voice/sherpa-kws-cn/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                ),
                tokens = "voice/sherpa-kws-cn/tokens.txt",
                numThreads = 2,
                modelType = "zipformer2",
            ),
            maxActivePaths = 4,
            keywordsFile = "voice/sherpa-kws-cn/keywords.txt",
            keywordsScore = 1.8f,
            keywordsThreshold = 0.22f,
            numTrailingBlanks = 2,
        ),
    )

    /**
     * Holds the decoding state that carries across accept calls until a keyword is found or the
     * stream is replaced.
     */
    private var stream: OnlineStream = spotter.createStream()

    @Synchronized
    fun resetKeywords(keywords: String?) {
        // A null list is passed as an empty string. The replacement is made before the old stream
        // is released, so a failed creation keeps the old stream in place.
        val replacement = spotter.createStream(keywords.orEmpty())
        stream.release()
        stream = replacement
    }

    @Synchronized
    fun accept(samples: ShortArray, count: Int): String? {
        // Only the first count samples are read, so count must not exceed samples.size.
        if (count <= 0) {
            return null
        }

        // Scale 16-bit PCM samples to floats in [-1, 1)
        val floatSamples = FloatArray(count) { index -> samples[index] / 32768.0f }
        stream.acceptWaveform(floatSamples, sampleRate = 16_000)
        // Decoding runs until no buffered frames remain, so the result covers all audio fed so
        // far.
        while (spotter.isReady(stream)) {
            spotter.decode(stream)
        }

        val detected = spotter.getResult(stream).keyword.trim()
        if (detected.isEmpty()) {
            return null
        }

        // After a hit the stream state is cleared so the same keyword is not reported again.
        spotter.reset(stream)
        return detected
    }

    @Synchronized
    override fun close() {
        // The stream is released before the spotter that created it.
        stream.release()
        spotter.release()
    }
}
