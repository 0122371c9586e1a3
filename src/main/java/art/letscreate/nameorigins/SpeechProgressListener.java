/*
 * Receives text-to-speech progress callbacks, which may arrive off the main thread, and hands each
 * one to the activity's ui handler so activity state is read there. Each listener belongs to one
 * VoiceAttempt, and a callback is ignored once the activity is destroyed, its engine has been
 * replaced, or the utterance id belongs to an older speech session.
 */
package art.letscreate.nameorigins;

import android.speech.tts.UtteranceProgressListener;

class SpeechProgressListener extends UtteranceProgressListener {
    private final MainActivity activity;
    private final MainActivity.VoiceAttempt attempt;

    SpeechProgressListener(MainActivity activity, MainActivity.VoiceAttempt attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override public void onStart(String id) { }

    @Override
    public void onDone(String id) {
        // Only ids ending in "-last" mark the final chunk, so earlier chunks finishing never end
        // speech.
        if (id == null || !id.endsWith("-last")) {
            return;
        }
        activity.ui.post(() -> {
            // Only the final chunk of the current speech session ends the speech.
            if (activity.destroyed || activity.speech != attempt.engine
                    || !id.startsWith("speech-" + activity.speechSession + "-")) {
                return;
            }
            activity.stopSpeech();
        });
    }

    @Override
    public void onError(String id) {
        // Unlike onDone, a failure in any chunk of the current session stops the whole session and
        // tells the user.
        activity.ui.post(() -> {
            if (activity.destroyed || id == null || activity.speech != attempt.engine
                    || !id.startsWith("speech-" + activity.speechSession + "-")) {
                return;
            }
            activity.stopSpeech();
            activity.toast("Your phone could not read this aloud.");
        });
    }
}
