package twitch.angelandroidapps.sushuoweb.ui.splash;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import java.util.Optional;

import kotlin.Unit;

import twitch.angelandroidapps.sushuoweb.BuildConfig;
import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.ads.AdManager;
import twitch.angelandroidapps.sushuoweb.ads.LaunchCounter;

/**
 * Splash screen that shows the app version and then moves on to the main screen.
 */
@SuppressWarnings("WeakerAccess")
public final class SplashFragment extends Fragment {

	public static final Logger logger = new Logger();
	private AdManager adMob;
	public TextView version;

	private void initVersionUi(final TextView version) {
		version.setText(BuildConfig.VERSION_NAME);
		setVersion(version);
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(
				R.layout.fragment_splash, container, false);
		// Stores the TextView; onResume and startMainFragment post their work on it, so it must be set
		// first.
		initVersionUi(view.findViewById(R.id.version));

		// Returning Unit.INSTANCE satisfies the Kotlin function type.
		adMob = new AdManager(requireContext(), () -> {
			navigateToMain();
			return Unit.INSTANCE;
		});

		return view;
	}

	/**
	 * Increments the stored count on every call; returns 0 when getContext() is null, and 0 never passes
	 * the % 10 == 1 check.
	 */
	private int incrementLaunchCount() {
		return Optional.ofNullable(getContext())
				.map(LaunchCounter::incrementLoadCount).
						orElse(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		getVersion().postDelayed(() -> {
			// Because && stops early, the count only advances when an interstitial is loaded; the
			// ad shows on counts 1, 11, 21.
			logger.log("Preparing main fragment...");
			// Every tenth launch shows the loaded interstitial; otherwise go
			// straight to the main screen.
			if (adMob.isInterstitialLoaded() &&
					(incrementLaunchCount() % 10 == 1)
			) {
				Optional.ofNullable(getActivity())
						.ifPresent(adMob::showInterstitial);
			} else {
				startMainFragment();
			}
		}, 500);
	}


	private void navigateToMain() {


		FragmentKt.findNavController(this)
				.navigate(R.id.action_SplashFragment_to_MainFragment);

	}

	private void startMainFragment() {
		logger.log("startMainFragment()");
		getVersion().post(() -> {
			try {
				if (isAdded()) {

					FragmentKt.findNavController(this)
							.navigate(R.id.MainFragment);

				}
			} catch (Exception e) {
				logger.log("failed to open MainFragment: " + e);
			}


		});
	}

	public TextView getVersion() {
		return version;
	}


	public void setVersion(@NonNull TextView version) {
		this.version = version;
	}

	public static final class Logger {
		private Logger() {
		}

		private int log(String msg) {
			return Log.d("App: SplashF", msg);
		}
	}
}
