package com.sydatix.com.ui

/**
 * Holds per-scene lists and arrays that are meant to be indexed in parallel by scene number.
 * Because it is a data class, the generated equals and hashCode compare the BooleanArray and
 * IntArray fields by reference, not by content.
 */
internal data class VideoSceneData(
    val fens: List<String>,
    val narrations: List<String>,
    val moveNarrations: List<String>,
    val captures: BooleanArray,
    val moveSounds: BooleanArray,
    val lastMoveIndexes: IntArray,
    val mainSceneCount: Int,
    val lastMoveFromIndexes: IntArray = IntArray(0),
    val framePaths: List<String> = emptyList(),
    val boardOnly: Boolean = false,
    val subtitleLeftRatio: Float = 0.03f,
    val subtitleTopRatio: Float = 0.75f,
    val subtitleRightRatio: Float = 0.97f,
    val subtitleBottomRatio: Float = 0.982f,
    val interludeMinimumMs: IntArray = IntArray(0),
    val voicePaths: List<String> = emptyList(),
    val imagePaths: List<String> = emptyList(),
    val branchOriginFens: List<String> = emptyList(),
    val branchOriginMoves: List<String> = emptyList(),
    val branchPointMoves: List<String> = emptyList(),
    val spokenNarrations: List<String> = emptyList(),
    val spokenMoveNarrations: List<String> = emptyList()
) {
    /**
     * Returns a copy where every per-scene list and array has exactly the scene count's length.
     * Missing entries get per-field defaults, and extra entries are dropped, so callers can index
     * any field by scene without bounds checks.
     */
    fun normalized(): VideoSceneData {
        // For example, 3 fens and 5 frame paths give 5 scenes, and both empty still give 1 scene.
        val sceneCount = maxOf(fens.size, framePaths.size, 1)
        val normalizedFens = normalizedStrings(sceneCount, fens)
        val normalizedNarrations = normalizedStrings(sceneCount, narrations)
        val normalizedMoveNarrations = normalizedStrings(sceneCount, moveNarrations)
        val normalizedCaptures = BooleanArray(sceneCount) { index -> captures.getOrElse(index) { false } }
        // A missing sound flag defaults to true for every scene but the first, so an empty array
        // over 3 scenes becomes [false, true, true].
        val normalizedMoveSounds = BooleanArray(sceneCount) { index -> moveSounds.getOrElse(index) { index > 0 } }
        val normalizedVoicePaths = normalizedStrings(sceneCount, voicePaths)
        val normalizedImagePaths = normalizedStrings(sceneCount, imagePaths)
        val normalizedBranchOriginFens = normalizedStrings(sceneCount, branchOriginFens)
        val normalizedBranchOriginMoves = normalizedStrings(sceneCount, branchOriginMoves)
        val normalizedBranchPointMoves = normalizedStrings(sceneCount, branchPointMoves)
        val normalizedSpokenNarrations = normalizedStrings(sceneCount, spokenNarrations)
        val normalizedSpokenMoveNarrations = normalizedStrings(sceneCount, spokenMoveNarrations)
        // A missing last-move index becomes -1, and the from-index array below uses the same
        // value.
        val normalizedLastMoveIndexes = IntArray(sceneCount) { index ->
            lastMoveIndexes.getOrElse(index) { -1 }
        }
        val normalizedLastMoveFromIndexes = IntArray(sceneCount) { index ->
            lastMoveFromIndexes.getOrElse(index) { -1 }
        }
        // A missing minimum becomes 0, and a negative one such as -200 is raised to 0.
        val normalizedInterludeMinimumMs = IntArray(sceneCount) { index ->
            interludeMinimumMs.getOrElse(index) { 0 }.coerceAtLeast(0)
        }
        // The copy leaves boardOnly unchanged. mainSceneCount is clamped to 1..sceneCount, so 0
        // becomes 1 and 9 with 5 scenes becomes 5. Empty framePaths stays empty rather than being
        // padded. The four subtitle ratios are each clamped to 0..1 on their own.
        return copy(
            fens = normalizedFens,
            narrations = normalizedNarrations,
            moveNarrations = normalizedMoveNarrations,
            captures = normalizedCaptures,
            moveSounds = normalizedMoveSounds,
            lastMoveIndexes = normalizedLastMoveIndexes,
            mainSceneCount = mainSceneCount.coerceIn(1, sceneCount),
            lastMoveFromIndexes = normalizedLastMoveFromIndexes,
            framePaths = if (framePaths.isEmpty()) emptyList() else normalizedStrings(sceneCount, framePaths),
            subtitleLeftRatio = subtitleLeftRatio.coerceIn(0f, 1f),
            subtitleTopRatio = subtitleTopRatio.coerceIn(0f, 1f),
            subtitleRightRatio = subtitleRightRatio.coerceIn(0f, 1f),
            subtitleBottomRatio = subtitleBottomRatio.coerceIn(0f, 1f),
            interludeMinimumMs = normalizedInterludeMinimumMs,
            voicePaths = normalizedVoicePaths,
            imagePaths = normalizedImagePaths,
            branchOriginFens = normalizedBranchOriginFens,
            branchOriginMoves = normalizedBranchOriginMoves,
            branchPointMoves = normalizedBranchPointMoves,
            spokenNarrations = normalizedSpokenNarrations,
            spokenMoveNarrations = normalizedSpokenMoveNarrations
        )
    }

    private fun normalizedStrings(
        sceneCount: Int,
        values: List<String>,
        fallback: String = ""
    ): List<String> {
        // Takes values up to index sceneCount-1 and fills any shortfall with the fallback, so both
        // too-short and too-long lists come out exactly sceneCount long.
        return List(sceneCount) { index -> values.getOrElse(index) { fallback } }
    }
}
