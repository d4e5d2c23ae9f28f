/*
 * Keeps a word's graphemes as the answer, a shuffled tile order and the list of tile indices the
 * player has chosen; the guess is read by looking up tiles at those indices in order. Moves change
 * only the selection and are refused while paused or solved. A snapshot stores word, tiles and
 * selection, and restoring one starts paused, so pause(false) must come before further moves.
 */
package com.braberia.speedkeyboard.core.games

import kotlin.random.Random

/** Word game in which the player rebuilds a word from its shuffled graphemes. */
class WordScramble(
    val word: GameWords.Word,
    random: Random = Random.Default,
) {
    private val answer: List<String> = GameWords.graphemes(word.text)
    private val chosen = mutableListOf<Int>()
    var paused = false
        private set
    var tiles: List<String> = answer.shuffled(random).toMutableList().apply {
        // Avoid handing out the solved word: swap the first tile with the first differing one.
        if (this == answer) {
            val duplicate = indexOfFirst { it != this[0] }
            if (duplicate > 0) {
                // set returns the old value, so this swaps: ["a","b","c"] becomes ["b","a","c"];
                // if every tile is equal, indexOfFirst gives -1 and nothing changes.
                this[0] = set(duplicate, this[0])
            }
        }
    }.toList()
        private set

    data class Snapshot(
        val word: GameWords.Word,
        val tiles: List<String>,
        val selection: List<Int>,
    ) {
        init {
            val answer = GameWords.graphemes(word.text)
            require(word.clue.length <= 256)
            // Tiles must be a reordering of the word's graphemes.
            require(tiles.sorted() == answer.sorted())
            require(selection.size <= tiles.size)
            require(
                selection.distinct().size == selection.size &&
                    selection.all { it in tiles.indices },
            )
        }
    }

    companion object {
        fun restore(snapshot: Snapshot): WordScramble =
            WordScramble(snapshot.word).also {
                it.tiles = snapshot.tiles.toList()
                it.chosen += snapshot.selection
                it.paused = true
            }
    }

    fun snapshot(): Snapshot = Snapshot(word, tiles.toList(), selection)

    val selection: List<Int> get() = chosen.toList()
    val guess: String get() = chosen.joinToString("") { tiles[it] }
    val complete: Boolean get() = chosen.size == tiles.size
    /**
     * Joined text is compared, so equal graphemes picked in either order both solve.
     */
    val solved: Boolean get() = complete && guess == answer.joinToString("")

    fun choose(index: Int): Boolean = when {
        paused || solved -> false
        index !in tiles.indices -> false
        // Each tile can be picked once.
        index in chosen -> false
        else -> chosen.add(index)
    }

    fun undo(): Boolean = when {
        paused || solved -> false
        else -> chosen.isNotEmpty().also { if (it) chosen.removeAt(chosen.lastIndex) }
    }

    fun clear() {
        if (!paused && !solved) chosen.clear()
    }

    fun pause(value: Boolean) { paused = value }
}
