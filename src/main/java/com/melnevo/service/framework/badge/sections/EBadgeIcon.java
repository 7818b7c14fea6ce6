/*
 * Icons an icon section can show; each takes a fixed 15-pixel slot in a badge.
 */
package com.melnevo.service.framework.badge.sections;

public enum EBadgeIcon {
	BELL,
	BUG,
	EYE_SLASH,
	HOURGLASS,
	RISK_SIGN,
	ROUND_CHECK_SIGN,
	ROUND_EXCLAMATION_SIGN,
	ROUND_MINUS_SIGN,
	ROUND_QUESTION_SIGN,
	SQUARE_CARET_DOWN,
	SQUARE_CARET_LEFT,
	SQUARE_CARET_UP,
	SQUARE_CHECK_SIGN,
	SQUARE_EDIT_SIGN,
}
