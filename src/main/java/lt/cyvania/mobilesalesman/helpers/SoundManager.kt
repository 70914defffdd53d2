/*
 * Holds one SoundPool and a map from the fixed keys 1 to 3 to the sound IDs the pool assigns.
 * initSounds must run before loadSounds, because loadSounds dereferences the pool and map that
 * initSounds creates.
 */
package lt.cyvania.mobilesalesman.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import lt.cyvania.mobilesalesman.R

/**
 * Class that is used to load application sounds
 */
@SuppressLint("StaticFieldLeak")
object SoundManager {

    private var instance: SoundManager? = null
    private var mContext: Context? = null

    private var mSoundPoolMap: HashMap<Int, Int>? = null
    private var mAudioManager: AudioManager? = null
    private var mSoundPool: SoundPool? = null

    @Synchronized
    fun getInstance(): SoundManager {

        if (instance == null)
            instance = SoundManager

        return instance!!
    }

    fun initSounds(theContext: Context) {

        mContext = theContext
        mSoundPool?.release()
        // Up to four streams play at once. Calling initSounds again releases the previous pool and
        // starts a new empty map.
        mSoundPool = SoundPool(4, AudioManager.STREAM_MUSIC, 0)
        mSoundPoolMap = HashMap()
        mAudioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Each load call returns a sound ID at once and loads in the background, so a sound may not be
     * playable as soon as this returns.
     */
    fun loadSounds() {

        // Keys: 1 - beep, 2 - buzz, 3 - fuzzy beep
        mSoundPoolMap!![1] = mSoundPool!!.load(mContext, R.raw.beep, 1)
        mSoundPoolMap!![2] = mSoundPool!!.load(mContext, R.raw.buzz, 1)
        mSoundPoolMap!![3] = mSoundPool!!.load(mContext, R.raw.fuzzy_beep, 1)
    }
}
