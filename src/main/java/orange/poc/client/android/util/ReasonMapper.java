package orange.poc.client.android.util;

import android.content.res.Resources;

import orange.poc.client.android.R;

import org.wellador.util.GroupCallManager;

/**
 * Turns the reasons the SIP layer reports into the app's texts; an unknown reason is shown as it came.
 */
public final class ReasonMapper {
	private static final String[] REASONS = { "REGISTER Timeout", "Network error", "486", "Call TimeOut", "Audio Not available",
			GroupCallManager.rtcpDetachedError, GroupCallManager.floorTakenError, GroupCallManager.noParticipantsError,
			GroupCallManager.revokePeriodError, GroupCallManager.rtcpReleaseTooQuickError, GroupCallManager.rtcpRequestTimeoutError,
			GroupCallManager.internalServerError };
	private static final int[] TEXTS = { R.string.reason_register_timeout, R.string.reason_network_error, R.string.reason_busy,
			R.string.reason_call_timeout, R.string.reason_audio_unavailable, R.string.reason_group_detached,
			R.string.reason_floor_taken, R.string.reason_no_participants, R.string.reason_revoke_period,
			R.string.reason_release_too_quick, R.string.reason_request_timeout, R.string.reason_server_error };

	public static String mapReason(String reason, Resources res) {
		for (int i = 0; i < REASONS.length; i++) {
			if (reason.startsWith(REASONS[i])) {
				return res.getString(TEXTS[i]);
			}
		}
		return reason;
	}
}
