// Stand-in for sherpa-onnx's Kotlin keyword-spotting API (KeywordSpotter, its configs, OnlineStream).
// The native engine and its model can't be had here, so this hears nothing by itself: a test's own
// call to KeywordSpotter.hear(phrase) gives it a phrase, which the next decode reports only when it
// is one of the stream's keywords (the keywords file, or the list given to createStream).
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.concurrent.ConcurrentLinkedQueue

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
    var dither: Float = 0.0f,
)

data class OnlineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var modelType: String = "",
)

data class KeywordSpotterConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var maxActivePaths: Int = 4,
    var keywordsFile: String = "keywords.txt",
    var keywordsScore: Float = 1.5f,
    var keywordsThreshold: Float = 0.25f,
    var numTrailingBlanks: Int = 2,
)

class KeywordSpotterResult(val keyword: String)

class OnlineStream internal constructor(internal val keywords: Set<String>) {
    internal var pendingSamples = 0
    internal var keyword = ""

    /**
     * Audio and sample rate are ignored here; sherpa-onnx runs them through the model.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pendingSamples += samples.size
    }

    fun release() {}
}

class KeywordSpotter(assetManager: AssetManager? = null, var config: KeywordSpotterConfig) {
    // Like the real engine, a missing keywords file fails the load.
    private val fileKeywords: Set<String> =
        parse(assetManager!!.open(config.keywordsFile).bufferedReader().use { it.readText() }, '\n')

    fun createStream(keywords: String = ""): OnlineStream =
        OnlineStream(if (keywords.isEmpty()) fileKeywords else parse(keywords, '/'))

    fun isReady(stream: OnlineStream): Boolean = stream.pendingSamples > 0

    fun decode(stream: OnlineStream) {
        stream.pendingSamples = 0
        // Hits come from hear(), not audio; the keyword score and threshold are not applied.
        val phrase = heard.poll() ?: return
        if (phrase in stream.keywords) stream.keyword = phrase
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult(stream.keyword)

    fun reset(stream: OnlineStream) {
        stream.keyword = ""
    }

    fun release() {}

    companion object {
        private val heard = ConcurrentLinkedQueue<String>()

        /** What the microphone "hears" next; only a test calls this. */
        @JvmStatic
        fun hear(phrase: String) {
            heard.add(phrase)
        }

        // Each keyword entry is "tokens @text"; the text after '@' is what a hit reports.
        private fun parse(text: String, separator: Char): Set<String> =
            text.split(separator).map { it.substringAfter('@', "").trim() }.filter { it.isNotEmpty() }.toSet()
    }
}
