/*
 * Gives the car host a validator that decides which hosts may connect, and gives each session a
 * new RainScreen built on that session's car context.
 */
package unnamed;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * The car app: each session of the car host opens the radar screen.
 */
public class RainCarAppService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        // Only hosts in the car library's sample allowlist array pass the check.
        return new HostValidator.Builder(getApplicationContext()).addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                return new RainScreen(getCarContext());
            }
        };
    }
}
