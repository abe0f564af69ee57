package unnamed;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.android.core.util.ParallelAsyncTask;

/**
 * One diagnosis item. doInBackground runs the check off the UI thread; its result is kept in
 * result, painted into the item's icon and description through the callback (the entries' texts,
 * one a line), and then the completion runnable is posted on the handler: the task counts as
 * FINISHED only after onPostExecute has returned.
 */
public abstract class DiagnosisTask extends ParallelAsyncTask<Void, Void, DiagnosisResult> {
    public DiagnosisResult result;

    ImageView icon;
    TextView description;
    Handler handler;
    ResultCallback callback;
    Runnable done;

    public DiagnosisTask(ImageView icon, TextView description, Handler handler, ResultCallback callback, Runnable done) {
        this.icon = icon;
        this.description = description;
        this.handler = handler;
        this.callback = callback;
        this.done = done;
    }

    public void start(Void... params) {
        executeParallel(params);
    }

    @Override
    public abstract DiagnosisResult doInBackground(Void... params);

    @Override
    protected void onPostExecute(DiagnosisResult result) {
        this.result = result;
        StringBuilder message = new StringBuilder();
        for (DiagnosisEntry entry : result.entries) {
            if (entry.message != null && entry.message.length() > 0) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(entry.message);
            }
        }
        if (result.success) {
            callback.onSuccess(icon, description, message.toString());
        } else {
            callback.onFailure(icon, description, message.toString());
        }
        handler.post(done);
    }
}
