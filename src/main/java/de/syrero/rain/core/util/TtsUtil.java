/*
 * Wraps a TextToSpeech engine for one-shot announcements. speak creates the engine on first use
 * and queues further requests as runnables until initialization finishes on the main thread; each
 * request then picks a language and speaks. When the utterance with the id from the latest speak
 * completes, spoken becomes true and the engine is shut down and discarded, so the next speak
 * builds a new one. The engine, the initialized flag and the queue are guarded by the instance
 * lock, and getInstance returns a new object each time.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import de.syrero.rain.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class TtsUtil implements TextToSpeech.OnUtteranceCompletedListener {
    private static final Locale DEFAULT_LOCALE = Locale.US;

    private boolean spoken = false;

    private TextToSpeech synth;

    private String id;

    private boolean initialized = false;

    private final List<Runnable> pending = new ArrayList<Runnable>();

    /**
     * Init callbacks are posted here so engine setup and queued requests run on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static TtsUtil getInstance() {
        return new TtsUtil();
    }

    private TtsUtil() {
    }

    /**
     * Stops and shuts down the engine and resets state so a later speak starts over, dropping
     * queued requests; does nothing when no engine exists.
     */
    void clean() {
        synchronized (this) {
            if (synth != null) {
                // An IllegalArgumentException from stop is ignored so shutdown still runs.
                try {
                    synth.stop();
                } catch (IllegalArgumentException e) {
                }

                synth.shutdown();
                synth = null;
                initialized = false;
                pending.clear();
            }
        }
    }

    void configureTtsAndSpeak(Context context, String text, int stream, String utteranceId) {
        synchronized (this) {
            if (synth != null) {
                Locale locSystem = Locale.getDefault();
                String sLanguage = locSystem.getLanguage();
                Locale locRequestedLanguage = locSystem;
                Locale locDefaultLanguage = DEFAULT_LOCALE;

                Locale locLanguage = null;

                // The wanted language comes from the app's language string resource; if it equals
                // the device language, the device locale is used as is.
                String requestedLanguage = context.getString(R.string.language);
                if (!requestedLanguage.equals(sLanguage)) {
                    Locale[] availLocales = Locale.getAvailableLocales();
                    // Keeps the last locale with the requested language but stops at the first
                    // without a country; for en, a list en_US, en, en_GB yields en.
                    for (Locale loc : availLocales) {
                        if (loc.getLanguage().equals(requestedLanguage)) {
                            locLanguage = loc;

                            if (loc.getCountry().equals(""))
                                break;
                        }
                    }

                    // Null when no available locale has that language, which sends the choice to
                    // the US default below.
                    locRequestedLanguage = locLanguage;
                }

                Locale locToUse;
                if (locRequestedLanguage == null) {
                    //no locale for the requested language available
                    locToUse = locDefaultLanguage;
                } else {
                    locToUse = locRequestedLanguage;
                }

                // If the engine cannot handle the chosen locale, US English is set instead.
                int status = synth.isLanguageAvailable(locToUse);
                if (status == TextToSpeech.LANG_AVAILABLE
                        || status == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    synth.setLanguage(locToUse);
                else {
                    synth.setLanguage(DEFAULT_LOCALE);
                }

                HashMap<String, String> myHashRender = new HashMap<String, String>();

                myHashRender.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(stream));
                myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                synth.setOnUtteranceCompletedListener(this);
                try {
                    synth.speak(text, TextToSpeech.QUEUE_ADD, myHashRender);
                } catch (IllegalArgumentException e) {
                    // A rejected speak call is treated as finished, so with a matching id spoken
                    // is set and the engine released.
                    onUtteranceCompleted(utteranceId);
                }
            }
        }
    }

    public void forceStop() {
        clean();
    }

    public boolean isSpoken() {
        return spoken;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        synchronized (this) {
            // Only the id from the most recent speak counts; completion of other utterances leaves
            // the engine running.
            if (this.id.equals(utteranceId)) {
                spoken = true;
                clean();
            }
        }
    }

    /**
     * Speaks the given text, initializing the speech engine first if needed.
     *
     * @param text
     *            a non <code>null</code> reference to a string of text that should be spoken.
     * @param stream
     *            the stream.
     * @param id
     *            the id.
     */
    public void speak(Context context, String text, int stream, String id) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (text == null) {
            throw new IllegalArgumentException("text was null");
        }

        this.id = id;

        synchronized (this) {
            if (synth == null) {// Initialize the TTS engine instance and set the OnInitListener
                synth = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // On failure the engine is released on the main thread, which also drops
                        // queued requests.
                        if (status != TextToSpeech.SUCCESS) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    clean();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (TtsUtil.this) {
                                        // If clean ran before this callback, synth is null,
                                        // initialized stays false and configureTtsAndSpeak does
                                        // nothing.
                                        initialized = synth != null;
                                        configureTtsAndSpeak(context, text, stream, id);
                                        // Copied first because a queued request can reach clean,
                                        // which clears pending while the loop still iterates.
                                        List<Runnable> queued = new ArrayList<Runnable>(pending);
                                        pending.clear();
                                        for (Runnable r : queued) {
                                            r.run();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (!initialized) {
                // The engine exists but is still initializing, so the request waits for onInit.
                pending.add(new Runnable() {
                    @Override
                    public void run() {
                        configureTtsAndSpeak(context, text, stream, id);
                    }
                });
            } else {
                configureTtsAndSpeak(context, text, stream, id);
            }
        }
    }
}
