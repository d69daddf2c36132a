/*
 * Holds an immutable key code with resource ids for a title and an optional detail and color,
 * where a null id means absent. The public constructors all route to the private one, which
 * rejects a null code.
 */
package com.zalletia.hisenseshare.tvremote;

import com.zalletia.hisenseshare.tvremote.widget.Key;

public class Shortcut {
	private final int titleId;
	private final Integer colorId;
	private final Integer detailId;
	private final Key.Code code;

	private Shortcut(Key.Code code, final int titleId, final Integer detailId, final Integer colorId) {
		if (code == null) {
			throw new NullPointerException();
		}
		this.titleId = titleId;
		this.code = code;
		this.detailId = detailId;
		this.colorId = colorId;
	}

	public Shortcut(final int title_id, final int detail_id, final int color_id, final Key.Code code) {
		this(code, title_id, detail_id, color_id);
	}

	public Shortcut(final int title_id, final int detail_id, final Key.Code code) {
		this(code, title_id, detail_id, null);
	}

	public Shortcut(final int title_id, final Key.Code code) {
		this(code, title_id, null, null);
	}

	public int getTitleId() {
		return titleId;
	}

	public int getDetailId() {
		// Unboxes detailId, so it throws NullPointerException when the detail is absent; check
		// hasDetailId first.
		return detailId;
	}

	public boolean hasDetailId() {
		return detailId != null;
	}

	public Key.Code GetCode() {
		return code;
	}

	public boolean hasColor() {
		return colorId != null;
	}

	public int getColor() {
		// Unboxes like getDetailId, so call hasColor first.
		return colorId;
	}
}
