/*
 * Plays short sound effects through one shared SoundPool, keyed by names stripped from bracketed
 * file names such as "[dog.ogg]". init builds the pool for the running API level and loads the
 * named raw resources on a background command; the finished name-to-entry map replaces the
 * manager's map only when that command fires, and until then playSound finds nothing. playSound,
 * muteVolume and restoreVolume can defer themselves through DelayedCommand, which later calls the
 * same method again with a zero delay. muteVolume and restoreVolume share audioManager and
 * savedVolume: a non-null audioManager means the music stream is muted and savedVolume holds the
 * level to put back.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;

import app.command.BackgroundCommand;
import app.command.Command;
import app.command.DelayedCommand;

import java.util.HashMap;
import java.util.zip.ZipFile;

public class SoundManager {
	static SoundManager instance = null;

    SoundPool soundPool;
    AudioManager audioManager;

    final int maxStreams = 10;
    /**
     * Music stream level read by muteVolume and written back by restoreVolume.
     */
    int savedVolume;

	/**
	 * Keys are names without the brackets and ".ogg]" suffix, for example "dog".
	 */
	HashMap<String, SoundEntry> loadedSounds = new HashMap<>();
	
	SoundManager() {
	}
	
	public static SoundManager getInstance() {
		if(instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * getIdentifier gives 0 when nothing matches, so this returns -1 and callers test for -1;
	 * "dog" is looked up as "raw/dog".
	 */
	int getRawResourceId(Context context, String soundName) {
		String name = "raw/" + soundName;
		int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (resourceId == 0) {
	        return -1;
	    } else {
	        return resourceId;
	    }
    }
	
	/**
	 * Setting soundPool to null makes playSound and stopSound return early until init runs again.
	 */
	public void close() {
		if(soundPool != null) {
	        if (soundPool != null) {
	            try {
	                soundPool.release();
	            } catch (Throwable ex) {
	            }
	            soundPool = null;
	        }		
		}
	}
	
	public void init(String[] loadSoundNames) {
		// Releases any earlier pool so a repeated init does not keep two pools.
		close();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                    setUsage(AudioAttributes.USAGE_MEDIA).
                    build();

            SoundPool.Builder builder = new SoundPool.Builder().
                    setMaxStreams(maxStreams).
                    setAudioAttributes(audioAttributes);

            soundPool = builder.build();
        } else if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(maxStreams).setAudioAttributes(audioAttributes);
            soundPool = builder.build();

        } else {
            // Pre-API-21 constructor; the last argument is the sample-rate quality.
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
		
		// sounds are loaded in the background and published to the manager when done
		BackgroundCommand cmd = new BackgroundCommand() {

            // Filled away from the manager's field so that field is replaced once, in Fire, rather
            // than changing while sounds load.
            HashMap<String, SoundEntry> loadedSounds = new HashMap<>();

            @Override
            public void handleCommand() {
                Context context = AppEnvironment.getInstance().getContext();
                // The names are the array passed to setData before execute.
                String[] names = (String[])getData();

                for(String nm : names) {
                    int rid = getRawResourceId(context, nm);
                    if(rid != -1) {
                        int soundId = soundPool.load( AppEnvironment.getInstance().getContext(), rid, 1 );
                        // A sound id of 0 means the load failed, so that name gets no entry and
                        // stays silent.
                        if(soundId != 0) {
                            SoundEntry e = new SoundEntry();
                            e.soundId = soundId;
                            e.streamId = 0;

                            loadedSounds.put(nm, e);
                        }
                    }
                }
            }

            @Override
            public void Fire() {
                super.Fire();

                // Replaces the whole map; entries from an earlier init are dropped.
                SoundManager.this.loadedSounds = this.loadedSounds;
            }
        };

        cmd.setData(loadSoundNames);
		cmd.execute();
	}
	
	public void muteVolume(int delaySeconds) {
		// Does nothing while already muted, so savedVolume keeps the level from the first mute.
		if(audioManager == null) {
			if(delaySeconds > 0) {
				// A positive delay schedules muteVolume(0), which then does the actual muting.
				DelayedCommand cmd = new DelayedCommand(delaySeconds);
				cmd.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command cmd) {
						SoundManager.getInstance().muteVolume(0);
					}
				});
				cmd.execute();
			} else {
				audioManager = (AudioManager) AppEnvironment.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);				
			}
		}
	}

    public void playPetSoundWithId(String petId) {
        if(petId != null) {
            ObjResource res  =  com.qualavik.mylittlepet.pet.ObjResourceManager.getInstance().
                    loadObjResource(AppEnvironment.getInstance().getContext(), "pet", petId);
            if(res != null) {

                int species = 0;
                // The species string must parse as an integer; any failure, such as a non-number
                // or a different info type, returns without sound.
                try {
                    species = Integer.valueOf(((PetInfo) res.getObjInfo()).getSpecies());
                } catch(Throwable ex) {
                    return;
                }
                // Species 1, 5 and 6 bark, 2 meows, 3 sings; any other value plays nothing.
                switch(species) {
                    case 1:
                        playSound(null, "[dog.ogg]", 0, 0);
                        break;
                    case 2:
                        playSound(null, "[cat.ogg]", 0, 0);
                        break;
                    case 3:
                        playSound(null, "[songsong.ogg]", 0, 0);
                        break;
                    case 5:
                    case 6:
                        playSound(null, "[dog.ogg]", 0, 0);
                        break;
                }
           }
        }
    }

    public void playPetSoundWithInfo(UserPetInfo petInfo) {
        if(petInfo == null) {
            // A null pet id returns at once without playing.
            playPetSoundWithId(null);
        } else {
            playPetSoundWithId(petInfo.getPetId());
        }
    }
	
	public void playSound(ZipFile zf, String soundName, int loopCount, long delayMilliSeconds) {
		// "[dog.ogg]" becomes "dog.ogg]" and then "dog", the key used in loadedSounds.
		String nm = soundName.replace("[", "");
		nm = nm.replace(".ogg]", "");
				
		if(delayMilliSeconds > 0) {
			DelayedCommand cmd = new DelayedCommand(delayMilliSeconds);
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					// The deferred call gets the already stripped name and a zero delay, so it
					// plays at once; loopCount travels in the tag.
					SoundManager.this.playSound(null, (String)cmd.getData(), cmd.getTag(), 0);
				}
			});
			
			cmd.setData(nm);
			cmd.setTag(loopCount);
			cmd.execute();
			return;
		}
		
		if(soundPool == null)
			return;
		
		SoundEntry e = loadedSounds.get(nm);
		if(e != null) {
			// loopCount 0 plays once and -1 loops until stopped; the stream id is kept for
			// stopSound, and a second play of the same name overwrites it.
			e.streamId = soundPool.play(e.soundId, 1, 1, 0, loopCount, 1);
		}
	}

	public void playSound(ZipFile zf, String soundName, long delayMilliSeconds) {
		playSound(zf, soundName, 0, delayMilliSeconds);
	}
	
	public void restoreVolume(int delaySeconds) {
		// Only acts after a mute; clearing audioManager lets a later mute read the level afresh.
		if(audioManager != null) {
			if(delaySeconds > 0) {
				DelayedCommand cmd = new DelayedCommand(delaySeconds);
				cmd.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command cmd) {
						SoundManager.getInstance().restoreVolume(0);
					}
				});
				cmd.execute();
			} else {
		        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		        audioManager = null;				
			}
		}
	}
	
    /**
     * Takes the stripped key, such as "dog", not the bracketed form that playSound accepts.
     */
    public void stopSound(String soundName) {
    	if(soundPool == null)
    		return;
    	
		SoundEntry e = loadedSounds.get(soundName);
		if(e != null && e.streamId != 0) {
			soundPool.stop(e.streamId);
		}
    }
    
    /**
     * soundId comes from SoundPool.load; streamId is 0 until the sound is first played.
     */
    class SoundEntry {
    	int soundId;
    	int streamId;
    }
}
