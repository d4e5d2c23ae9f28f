/*
 * Keeps unfinished typed, arcade and puzzle runs in one JSON document, stored in an AtomicFile in
 * the no-backup directory and keyed by player, game, profile, language, timing and setup. Each
 * store method holds the companion lock, reads the whole file, and any change rewrites the full
 * list. Reading skips malformed entries and duplicate keys instead of failing. clearAll raises a
 * reset generation, and a save that carries an older generation is refused, so a run captured
 * before a clear cannot come back.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.games.GameWords
import com.braberia.speedkeyboard.core.games.MemoryTrail
import com.braberia.speedkeyboard.core.games.WordScramble
import com.braberia.speedkeyboard.core.training.ArcadeOutcome
import com.braberia.speedkeyboard.core.training.ArcadeSession
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSession
import com.braberia.speedkeyboard.runtime.GamesPanel
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * An instance holds only the file handle; the lock and the generation live in the companion, so
 * every instance in the process shares them.
 */
class PracticeRunStore(context: Context) {
    /**
     * Every string part must be non-blank and at most 256 bytes once encoded. Data-class equality
     * makes the key the unit of replacement in save and clear.
     */
    data class Key(val player:String,val game:String,val profile:String,val language:String,val untimed:Boolean,val setup:String){init{require(listOf(player,game,profile,language,setup).all{it.isNotBlank()&&it.toByteArray().size<=256})}}
    /**
     * savedAt is recorded but never used for ordering; "latest" means last in list order.
     */
    private data class Entry(val key:Key,val run:SavedRun,val savedAt:Long)
    /**
     * Each subtype is written under its own "kind" tag: "typed", "arcade" or "puzzle".
     */
    sealed class SavedRun{
        /**
         * The init block rejects finished sessions and requires both durations to be in
         * 0..604,800,000 ms. Counters must be in 0..1,000,000 and the cursor must lie inside the
         * typed text. Weak characters are capped at 128 keys of 1–4 chars, and the targeted text
         * at 32 KiB. A decoded entry that breaks any of these throws and is skipped.
         */
        data class Typed(val session:TrainingSession.Snapshot,val elapsedMillis:Long,val dropElapsedMillis:Long,val completed:Int,val missed:Int,val sumCharacters:Int,val sumCorrected:Int,val sumErrors:Int,val cursor:Int,val assistedRun:Boolean,val weakCharacters:Map<String,Int> = emptyMap(),val targetedTarget:String? = null,val shift:Boolean = false,val caps:Boolean = false):SavedRun(){init{require(!session.finished);require(elapsedMillis in 0..604_800_000&&dropElapsedMillis in 0..604_800_000);require(listOf(completed,missed,sumCharacters,sumCorrected,sumErrors).all{it in 0..1_000_000});require(cursor in 0..session.text.length);require(weakCharacters.size<=128&&weakCharacters.all{(k,v)->k.length in 1..4&&v in 0..1_000_000});require(targetedTarget==null||targetedTarget.toByteArray().size<=32*1024)}}
        /**
         * Only ACTIVE arcade snapshots can be stored, with unlockedLevel in 1..10.
         */
        data class Arcade(val snapshot:ArcadeSession.Snapshot,val unlockedLevel:Int = 1):SavedRun(){init{require(snapshot.outcome==ArcadeOutcome.ACTIVE);require(unlockedLevel in 1..10)}}
        data class Puzzle(val snapshot:GamesPanel.Snapshot):SavedRun(){init{require(!snapshot.finished)}}
    }
    private val file=AtomicFile(File(context.noBackupFilesDir,"unfinished-games-v1.json"))
    /**
     * Returns the last entry. save appends after removing the same key, so this is the most
     * recently saved run, or null if the file is empty or unreadable.
     */
    fun latest(): Pair<Key,SavedRun>? = synchronized(lock) { read().lastOrNull()?.let{it.key to it.run} }
    /**
     * The generation is raised only after the empty write succeeds. If the write throws, the
     * method returns false and the generation is left unchanged.
     */
    fun clearAll(): Boolean = synchronized(lock) { runCatching{ write(emptyList()); resetGeneration += 1L; true }.getOrDefault(false) }
    fun load(key: Key): SavedRun? = synchronized(lock) { read().lastOrNull { it.key == key }?.run }
    /**
     * Ignores profile, language, timing and setup, so any saved variant of this player's game can
     * match.
     */
    fun latest(player: String, game: String): Pair<Key, SavedRun>? = synchronized(lock) { read().lastOrNull { it.key.player == player && it.key.game == game }?.let { it.key to it.run } }
    /**
     * The default expectedGeneration is read at call time and so passes; callers pass an earlier
     * value to detect a clearAll in between. The file is written only after every check passes:
     * generation, key/run match, entry ≤ 96 KiB, run count ≤ 24 and total ≤ 256 KiB. Nothing is
     * evicted: with 24 other keys stored, a 25th save fails and returns false.
     */
    fun save(key: Key, run: SavedRun, expectedGeneration: Long = generation()): Boolean = synchronized(lock) { runCatching{ require(expectedGeneration == resetGeneration); validate(key, run); val old=read().filterNot{it.key==key}.toMutableList(); val next=Entry(key,run,System.currentTimeMillis()); require(encode(next).toString().toByteArray().size<=MAX_ENTRY_BYTES); old+=next; require(old.size<=MAX_RUNS); require(bytes(old).size<=MAX_BYTES); write(old); true }.getOrDefault(false) }
    /**
     * An unreadable file reads as empty, so this then rewrites it as an empty list.
     */
    fun clear(key: Key): Boolean = synchronized(lock) { runCatching{ write(read().filterNot{it.key==key}); true }.getOrDefault(false) }
    // Reads at most MAX_BYTES; an oversized or malformed file yields no runs.
    private fun read(): List<Entry> = runCatching{ val data=file.openRead().use{input-> val output=ByteArrayOutputStream(); val buffer=ByteArray(4096); while(true){ val count=input.read(buffer); if(count<0) break; require(output.size()+count<=MAX_BYTES); output.write(buffer,0,count) }; output.toByteArray() }; val root=JSONObject(data.toString(Charsets.UTF_8)); require(root.getInt("version")==1); root.getJSONArray("runs").let{a->require(a.length()<=MAX_RUNS); (0 until a.length()).mapNotNull{i->runCatching{decode(a.getJSONObject(i))}.getOrNull()}.distinctBy{it.key} } }.getOrDefault(emptyList())
    /**
     * Builds {"version":1,"runs":[…]} in list order; save uses it for the size check and write
     * uses it for the payload.
     */
    private fun bytes(entries: List<Entry>): ByteArray = JSONArray().also{a->entries.forEach{a.put(encode(it))}}.let{JSONObject().put("version",1).put("runs",it).toString().toByteArray()}
    /**
     * failWrite rolls back the partial write, and the rethrow lets the caller's runCatching report
     * false.
     */
    private fun write(entries: List<Entry>) { val payload=bytes(entries); require(payload.size<=MAX_BYTES); val out=file.startWrite(); try { out.write(payload); file.finishWrite(out) } catch(error: Exception) { file.failWrite(out); throw error } }
    /**
     * A missing targetedTarget, scramble or memory is written as JSON null, which decode reads
     * back through isNull or optJSONObject. Arcade snapshots are delegated to ArcadeSnapshotCodec.
     */
    private fun encode(e: Entry): JSONObject { val k=e.key; return JSONObject().put("key",JSONObject().put("player",k.player).put("game",k.game).put("profile",k.profile).put("language",k.language).put("untimed",k.untimed).put("setup",k.setup)).put("savedAt",e.savedAt).put("run",when(val r=e.run){is SavedRun.Typed->{val s=r.session; JSONObject().put("kind","typed").put("session",JSONObject().put("target",s.target).put("mode",s.mode.name).put("level",s.level).put("assisted",s.assisted).put("text",s.text).put("correctedErrors",s.correctedErrors).put("elapsedMillis",s.elapsedMillis).put("started",s.started).put("finished",s.finished)).put("elapsedMillis",r.elapsedMillis).put("dropElapsedMillis",r.dropElapsedMillis).put("completed",r.completed).put("missed",r.missed).put("sumCharacters",r.sumCharacters).put("sumCorrected",r.sumCorrected).put("sumErrors",r.sumErrors).put("cursor",r.cursor).put("assistedRun",r.assistedRun).put("weakCharacters",JSONObject(r.weakCharacters)).put("targetedTarget",r.targetedTarget?:JSONObject.NULL).put("shift",r.shift).put("caps",r.caps)}; is SavedRun.Arcade->JSONObject().put("kind","arcade").put("snapshot",ArcadeSnapshotCodec.encode(r.snapshot)).put("unlockedLevel",r.unlockedLevel); is SavedRun.Puzzle->{val s=r.snapshot; JSONObject().put("kind","puzzle").put("game",s.game).put("round",s.round).put("words",JSONArray().apply{s.words.forEach{put(word(it))}}).put("scramble",s.scramble?.let{JSONObject().put("word",word(it.word)).put("tiles",JSONArray(it.tiles)).put("selection",JSONArray(it.selection))}?:JSONObject.NULL).put("memory",s.memory?.let{JSONObject().put("sequence",JSONArray(it.sequence)).put("recalled",JSONArray(it.recalled)).put("phase",it.phase.name)}?:JSONObject.NULL)}}) }
    private fun word(w: GameWords.Word) = JSONObject().put("text",w.text).put("clue",w.clue)
    private fun word(j: JSONObject) = GameWords.Word(j.getString("text"),j.getString("clue"))
    /**
     * Accepts at most 16 elements; a non-numeric element makes getInt throw.
     */
    private fun ints(j: JSONArray): List<Int> { require(j.length()<=16); return (0 until j.length()).map(j::getInt) }
    /**
     * The size limit is checked on the re-serialized entry, and the key and run are then rebuilt
     * by kind. Puzzles need 5..16 words and at most 16 tiles, and a missing unlockedLevel defaults
     * to 1. An unknown kind or a failed field throws, and read's per-entry runCatching drops that
     * entry.
     */
    private fun decode(e: JSONObject): Entry { require(e.toString().toByteArray().size<=MAX_ENTRY_BYTES); val k=e.getJSONObject("key"); val key=Key(k.getString("player"),k.getString("game"),k.getString("profile"),k.getString("language"),k.getBoolean("untimed"),k.getString("setup")); val j=e.getJSONObject("run"); val run:SavedRun=when(j.getString("kind")){"arcade"->SavedRun.Arcade(ArcadeSnapshotCodec.decode(j.getJSONObject("snapshot")),if(j.has("unlockedLevel")) ArcadeSnapshotCodec.integer(j,"unlockedLevel") else 1); "puzzle"->{val words=j.getJSONArray("words"); require(words.length() in 5..16); val s=j.optJSONObject("scramble"); val m=j.optJSONObject("memory"); SavedRun.Puzzle(GamesPanel.Snapshot(j.getInt("game"),j.getInt("round"),(0 until words.length()).map{word(words.getJSONObject(it))},s?.let{val tiles=it.getJSONArray("tiles");require(tiles.length()<=16);WordScramble.Snapshot(word(it.getJSONObject("word")),(0 until tiles.length()).map(tiles::getString),ints(it.getJSONArray("selection")))},m?.let{MemoryTrail.Snapshot(ints(it.getJSONArray("sequence")),ints(it.getJSONArray("recalled")),MemoryTrail.Phase.valueOf(it.getString("phase")))}))}; "typed"->{val s=j.getJSONObject("session"); val weak=j.getJSONObject("weakCharacters"); require(weak.length()<=128); SavedRun.Typed(TrainingSession.Snapshot(s.getString("target"),TrainingMode.valueOf(s.getString("mode")),s.getInt("level"),s.getBoolean("assisted"),s.getString("text"),s.getInt("correctedErrors"),s.getLong("elapsedMillis"),s.getBoolean("started"),s.getBoolean("finished")),j.getLong("elapsedMillis"),j.getLong("dropElapsedMillis"),j.getInt("completed"),j.getInt("missed"),j.getInt("sumCharacters"),j.getInt("sumCorrected"),j.getInt("sumErrors"),j.getInt("cursor"),j.getBoolean("assistedRun"),weak.keys().asSequence().associateWith(weak::getInt),j.isNull("targetedTarget").let{if(it) null else j.getString("targetedTarget")},j.getBoolean("shift"),j.getBoolean("caps"))}; else->error("Unknown run type")}
        // Applies the same key-to-run match as save, so an entry stored under the wrong key is
        // dropped.
        validate(key,run)
        return Entry(key,run,e.getLong("savedAt"))
    }
    /**
     * The key must describe the run. A typed level 3 session in mode X needs game "X" and setup
     * "level:3". Arcade calls ArcadeSession.restore first, so any exception it throws rejects the
     * run, and the arcade key must also match level and untimed. For puzzles, game 0 maps to
     * "WORD_SCRAMBLE" and any other value to "MEMORY_TRAIL"; the setup must be "standard" and the
     * key untimed.
     */
    private fun validate(key: Key, run: SavedRun) { when(run){ is SavedRun.Typed->require(key.game==run.session.mode.name&&key.setup=="level:${run.session.level}"); is SavedRun.Arcade->{ArcadeSession.restore(run.snapshot); require(key.game==run.snapshot.game.name&&key.setup=="level:${run.snapshot.level}"&&key.untimed==run.snapshot.untimed)}; is SavedRun.Puzzle->require(key.game==(if(run.snapshot.game==0)"WORD_SCRAMBLE" else "MEMORY_TRAIL")&&key.setup=="standard"&&key.untimed) } }
    /**
     * runIfCurrent runs action while holding the lock, and only if no clearAll has happened since
     * expectedGeneration was taken. JVM monitors are reentrant, so action may call store methods.
     */
    companion object{const val MAX_RUNS=24;const val MAX_BYTES=256*1024;const val MAX_ENTRY_BYTES=96*1024;private val lock=Any();private var resetGeneration=0L;fun generation()=synchronized(lock){resetGeneration};fun runIfCurrent(expectedGeneration:Long,action:()->Unit):Boolean=synchronized(lock){if(expectedGeneration!=resetGeneration)false else{action();true}}}
}
