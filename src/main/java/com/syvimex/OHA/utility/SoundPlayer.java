/*
 * Plays the sound file named in AppPreferences.sounds from the app's assets on the ring stream,
 * creating a new MediaPlayer for each playback. In the default local mode, setVolumePercent only
 * records a mute flag or a volume cap, which playSound turns into a player gain relative to the
 * current ring volume; otherwise it changes the system ring volume or ringer mode directly and
 * plays a sample. playIfAllowed plays only when end sounds are enabled, and playSound itself skips
 * playback when the ringer is silent or the player is muted.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.syvimex.oha_api.bluetooth.AppPreferences;

public class SoundPlayer {
    boolean active = true;
    private Context context;
    MediaPlayer mediaPlayer = null;
	private AudioManager audioManager;

	int savedVolume = 0;

    // Do not play sound louder than this value
    int volumeCap = -1; // -1 no cap, else actual volume

    /**
     * When true, volume changes stay inside this player; when false they change the device's ring
     * settings.
     */
    boolean useLocalVolume = true;

    // Sound switched off
    boolean muted = false;

    public SoundPlayer(Context context){
        this.context = context;
        // Create soundPool;
        Handler handler = new Handler();
        int soundsMax = 5;
        active = true;
        boolean useMediaPlayer = true;

        if(!useMediaPlayer) {
             SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_RING, soundsMax);
        }
        if(audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Passing true returns before any playback, so construction never plays a sound.
		updateRingerState(true);
    }

    void playSound(){
        // The previous player is stopped and released first, so at most one player is held at a
        // time.
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer med, int what, int extra) {
                return false;
            }
        });

        try {
            if(audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Returning here skips playback but keeps the new, unprepared player, which the next
            // call or releasePlayer frees.
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
            if(muted) return;

            String selectedSound = AppPreferences.sounds;
            // A leading & is stripped from the stored name before it is used as a file under
            // sounds/.
            if(selectedSound.indexOf("&")==0)selectedSound = selectedSound.substring(1, selectedSound.length());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            final AssetFileDescriptor afd = this.context.getAssets().openFd("sounds/" + selectedSound);

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();


            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Gain is the cap as a share of the current ring volume: ring 7 with cap 3 gives 3/7,
            // about 0.43; no cap or a cap above 7 gives 1.0, and ring volume 0 gives 0 instead of
            // dividing by zero.
            int selectedVolume = (volumeCap>savedVolume || volumeCap ==-1)?savedVolume:volumeCap;
            float volume = savedVolume > 0 ? (float) selectedVolume / savedVolume : 0f;
            mediaPlayer.setVolume(volume, volume);


            // prepare is synchronous, so start can follow at once; any failure is only printed.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Plays only when end sounds are enabled and initial is false.
     */
    public void updateRingerState(boolean initial) {
        if(!AppPreferences.endSoundEnabled) return;
        if(initial){
            return;
        }

        if(!initial) {
            playIfAllowed();
        }
    }

    public void setVolumePercent(int percent){
        if(audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Scales the ring stream maximum by the percentage, e.g. 50% of 7 is 3.5, truncated to a
        // cap of 3; 10% of 7 is 0.7, raised to 1 below; 0% gives 0.
        float maxVol = percent/100.0f * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        if(maxVol>0 && maxVol<1)maxVol = 1; // not silent, at least volume 1

        if(useLocalVolume){
            // -1 and -2 are commands, not percentages: -1 mutes and -2 unmutes, leaving the cap as
            // it was.
            if(percent==-1){
                // SILENT
                muted = true;
            }else if(percent==-2){
                // NORMAL
                muted = false;
            }else{
                volumeCap = (int)maxVol;
            }
        }else {
            if (percent == -1) {
                setRingerSilent(true);
            } else if (percent == -2) {
                setRingerSilent(false);
            } else {
                // In device mode the ring stream volume itself is set, and the sound plays at once
                // so the new level is heard.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, (int) maxVol, AudioManager.FLAG_PLAY_SOUND);
                playSound();
            }
        }
    }

    void setRingerSilent(boolean silent){
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setRingerMode(silent?AudioManager.RINGER_MODE_SILENT: AudioManager.RINGER_MODE_NORMAL);
    }

    public void playIfAllowed() {
        if(!AppPreferences.endSoundEnabled) return;
        playSound();
    }

    public void releasePlayer() {
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
