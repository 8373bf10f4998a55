package com.belsatia.fluentsdklibrary;

public final class R {
	public static final class dimen {
		public static final int padding_large = 2131296258;
		public static final int padding_medium = 2131296257;
		public static final int padding_small = 2131296256;
	}
	public static final class drawable {
		public static final int icon = 2130837535;
		public static final int status = 2130837538;
		public static final int thf = 2130837539;
		public static final int toast_background_failure = 2130837540;
		public static final int toast_background_neutral = 2130837541;
		public static final int toast_background_success = 2130837542;
    }
	public static final class id {
		public static final int toast_layout_root = 2131427364;
		public static final int image = 2131427369;
		public static final int text = 2131427370;
	}
	public static final class layout {
		public static final int toast_layout_failure = 2130903046;
		public static final int toast_layout_neutral = 2130903047;
		public static final int toast_layout_success = 2130903048;
	}
	public static final class string {
		public static final int sensory = 2131099683;
	}
	public static final class style {
		public static final int AppTheme = 2131034117;
	}
}
