package org.drasazo.caldavsyncadapter;

/**
 * Wrapper for resource Ids.
 */
public final class R {

	public static final class xml {
		public static final int authenticator = 2131034114;
		public static final int syncadapter = 2131034118;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131230732;
		public static final int LoginFormContainer = 2131230723;
	}

	public static final class string {
		public static final int action_sign_in_note_accountname = 2131099729;
		public static final int action_sign_in_register = 2131099730;
		public static final int action_sign_in_short = 2131099731;
		public static final int app_name = 2131099776;
		public static final int error_account_already_in_use = 2131099732;
		public static final int error_connection_refused = 2131099733;
		public static final int error_field_required = 2131099734;
		public static final int error_incorrect_password = 2131099735;
		public static final int error_incorrect_url_format = 2131099736;
		public static final int error_invalid_email = 2131099737;
		public static final int error_invalid_password = 2131099738;
		public static final int error_invalid_server_answer = 2131099739;
		public static final int error_unkown_error = 2131099740;
		public static final int error_wrong_url = 2131099741;
		public static final int hello_world = 2131099818;
		public static final int label = 2131099830;
		public static final int login_progress_signing_in = 2131099742;
		public static final int menu_forgot_password = 2131099743;
		public static final int menu_settings = 2131099850;
		public static final int prompt_accountname = 2131099744;
		public static final int prompt_password = 2131099745;
		public static final int prompt_url = 2131099746;
		public static final int prompt_user = 2131099747;
		public static final int success_calendar = 2131099748;
		public static final int success_collection = 2131099749;
		public static final int title_activity_authenticator = 2131099750;
		public static final int title_activity_sync_status_report = 2131099914;
	}

	public static final class menu {
		public static final int activity_authenticator = 2131623936;
	}

	public static final class layout {
		public static final int activity_authenticator = 2130903069;
	}

	public static final class id {
		public static final int accountname = 2131493025;
		public static final int login = 2131493016;
		public static final int login_form = 2131493021;
		public static final int login_status = 2131493019;
		public static final int login_status_message = 2131493020;
		public static final int menu_forgot_password = 2131493154;
		public static final int password = 2131493023;
		public static final int sign_in_button = 2131493026;
		public static final int sign_in_note_accountname = 2131493027;
		public static final int url = 2131493024;
		public static final int user = 2131493022;
	}

	public static final class drawable {
		public static final int ic_launcher = 2130837676;
		public static final int icon = 2130837686;
	}
}
