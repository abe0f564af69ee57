/*
 * Drives an Android TextToSpeech engine that speaks one utterance and is then torn down. speak
 * stores the utterance id and creates the engine on first use. Requests that arrive before the
 * engine's init callback runs are queued. After a successful init, a main-thread task marks the
 * engine ready, speaks the first request and replays the queue. configureTtsAndSpeak picks a
 * locale, queues the text and registers this object for completion. A completion for the current
 * id sets spoken and calls clean, so the next speak builds a new engine. Engine state is guarded
 * by this instance's monitor.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class TtsUtil implements TextToSpeech.OnUtteranceCompletedListener {
    private static final Locale DEFAULT_LOCALE = Locale.US;

    private TextToSpeech synth;
    /**
     * Init results are posted here, so ready, pending and the first speak are handled on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private String id;

    /**
     * Reset by every speak and set only when the completion id matches the id stored by the latest
     * speak.
     */
    private boolean spoken = false;

    /**
     * Stays false from engine creation until successful init; speak calls made in that gap go into
     * pending.
     */
    private boolean ready = false;
    private final List<Runnable> pending = new ArrayList<Runnable>();

    /**
     * Returns a new object on every call, so callers never share an engine.
     */
    public static TtsUtil getInstance() {
        return new TtsUtil();
    }

    private TtsUtil() {
    }

    /**
     * Each shutdown step swallows IllegalArgumentException so teardown still finishes. Resetting
     * ready and pending means the next speak starts from engine creation. Does nothing when no
     * engine exists.
     */
    void clean() {
        synchronized (this) {
            if (synth != null) {
                try {
                    synth.stop();
                } catch (IllegalArgumentException e) {
                }

                try {
                    synth.shutdown();
                } catch (IllegalArgumentException e) {
                }

                synth = null;
                ready = false;
                pending.clear();
            }
        }
    }

    void configureTtsAndSpeak(Context context, String text, int stream, String id,
            String appLanguage) {
        synchronized (this) {
            if (synth != null) {
                Locale serviceLocale = Locale.getDefault();

                String deviceLang = serviceLocale.getLanguage();

                Locale desiredLocale;

                // Example: device locale de_DE with appLanguage "de" keeps de_DE, including its
                // country. A null appLanguage throws NullPointerException here.
                if (appLanguage.equals(deviceLang)) {
                    desiredLocale = serviceLocale;
                } else {
                    desiredLocale = null;

                    // prefer a country-less locale of the language, else the last one found for it
                    for (Locale locale : Locale.getAvailableLocales()) {
                        if (locale.getLanguage().equals(appLanguage)) {
                            desiredLocale = locale;
                            if (locale.getCountry().equals("")) {
                                break;
                            }
                        }
                    }

                    // Used when no available locale has the requested language.
                    if (desiredLocale == null) {
                        desiredLocale = DEFAULT_LOCALE;
                    }
                }

                // The chosen locale may still be unsupported by the engine; in that case US is set
                // instead.
                int locState = synth.isLanguageAvailable(desiredLocale);

                if (locState == TextToSpeech.LANG_AVAILABLE
                        || locState == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || locState == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    synth.setLanguage(desiredLocale);
                } else {
                    synth.setLanguage(DEFAULT_LOCALE);
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(stream));
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                // Registered before speak, so the completion of this utterance reaches
                // onUtteranceCompleted.
                synth.setOnUtteranceCompletedListener(this);

                try {
                    synth.speak(text, TextToSpeech.QUEUE_ADD, params);
                } catch (IllegalArgumentException e) {
                    // A rejected speak counts as finished, so spoken becomes true and the engine
                    // is cleaned.
                    onUtteranceCompleted(id);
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
            // Completions for earlier ids are ignored, so only the latest request ends the engine.
            if (id.equals(utteranceId)) {
                spoken = true;

                clean();
            }
        }
    }

    public void speak(final Context context, final String text, final int stream,
            final String id, final String appLanguage) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }

        if (text == null) {
            throw new IllegalArgumentException("text was null");
        }

        // Set outside the lock; a later speak replaces the id that completion is compared against.
        this.id = id;
        spoken = false;

        synchronized (this) {
            final TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // A failed init cleans up on the main thread and drops any queued requests.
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
                                    ready = true;
                                    // The queue is copied and cleared before speaking. This
                                    // request speaks first, then queued ones run in arrival order,
                                    // all under the same lock.
                                    List<Runnable> queued = new ArrayList<Runnable>(pending);
                                    pending.clear();
                                    configureTtsAndSpeak(context, text, stream, id, appLanguage);
                                    for (Runnable r : queued) {
                                        r.run();
                                    }
                                }
                            }
                        });
                    }
                }
            };

            // No engine: create one and speak after init. Ready engine: speak now. Engine still
            // initialising: queue the request.
            if (synth == null) {
                synth = new TextToSpeech(context, initListener);
            } else if (ready) {
                configureTtsAndSpeak(context, text, stream, id, appLanguage);
            } else {
                pending.add(new Runnable() {
                    @Override
                    public void run() {
                        configureTtsAndSpeak(context, text, stream, id, appLanguage);
                    }
                });
            }
        }
    }
}
