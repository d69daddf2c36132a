package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one section of a reply page chosen by the "data_number" intent extra, and fills the text
 * of all seven sections whichever one is visible.
 */
public class ProblemReplyActivity extends Activity {
	private ImageView iv_reply_back;
	private TextView tv_title, tv_two, tv_three, tv_four, tv_five, tv_six,
			tv_seven;
	private LinearLayout ll_frist, ll_two, ll_three, ll_four, ll_five, ll_six,
			ll_seven;
	/**
	 * Holds the raw extra; it is only read within initData.
	 */
	private String data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI, since findViewById searches it.
		setContentView(R.layout.activity_problem_reply);

		// initUI has to run first, because initData writes to the view fields it assigns and they
		// would still be null otherwise.
		initUI();
		initData();
	}

	private void initData() {
		// The branches match the words "one" to "six"; any other non-null string falls through to
		// section seven.
		data = getIntent().getStringExtra("data_number");
		// With no extra, no section is made visible here and the title is left as the layout sets
		// it.
		if (data != null) {
			if (data.equals("one")) {
				ll_frist.setVisibility(View.VISIBLE);
				tv_title.setText(getString(R.string.pr_title_one));
			} else {
				if (data.equals("two")) {
					ll_two.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_two));
				} else if (data.equals("three")) {
					ll_three.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_three));
				} else if (data.equals("four")) {
					ll_four.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_four));
				} else if (data.equals("five")) {
					ll_five.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_five));
				} else if (data.equals("six")) {
					ll_six.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_six));
				} else {
					ll_seven.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.pr_title_seven));
				}
			}
		}
		// Each text is a format resource whose placeholders receive highlighted names, and
		// Html.fromHtml then turns markup in the result into styled text.
		String two = getString(R.string.tv_two, Constants.stringFormat(
				Constants.FORMAT_HIGHLIGHT, getString(R.string.menu_file_transfer)));
		tv_two.setText(Html.fromHtml(two));
		// The same highlighted screen-menu label is reused by sections three to six.
		String bold_menu = Constants.stringFormat(Constants.FORMAT_HIGHLIGHT,
				getString(R.string.menu_screen));
		// Sections three to six also quote their own question title, so each body names the
		// question it answers.
		String three = getString(R.string.tv_three, bold_menu, Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, getString(R.string.pr_title_three)));
		tv_three.setText(Html.fromHtml(three));
		String four = getString(R.string.tv_four, bold_menu, Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, getString(R.string.pr_title_four)));
		tv_four.setText(Html.fromHtml(four));

		String five = getString(R.string.tv_five, bold_menu, Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, getString(R.string.pr_title_five)));
		tv_five.setText(Html.fromHtml(five));
		String six = getString(R.string.tv_six, bold_menu, Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, getString(R.string.pr_title_six)));
		tv_six.setText(Html.fromHtml(six));
		// Section seven gets only its title, with no menu label.
		String seven = getString(R.string.tv_seven, Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, getString(R.string.pr_title_seven)));
		tv_seven.setText(Html.fromHtml(seven));
	}

	private void initUI() {
		iv_reply_back = (ImageView) findViewById(R.id.iv_reply_back);
		tv_title = (TextView) findViewById(R.id.tv_title_connect);
		// The back icon just closes the activity.
		iv_reply_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_two = (TextView) findViewById(R.id.tv_two);
		tv_three = (TextView) findViewById(R.id.tv_three);
		tv_four = (TextView) findViewById(R.id.tv_four);
		tv_five = (TextView) findViewById(R.id.tv_five);
		tv_six = (TextView) findViewById(R.id.tv_six);
		tv_seven = (TextView) findViewById(R.id.tv_seven);
		ll_frist = (LinearLayout) findViewById(R.id.ll_frist);
		ll_two = (LinearLayout) findViewById(R.id.ll_two);
		ll_three = (LinearLayout) findViewById(R.id.ll_three);
		ll_four = (LinearLayout) findViewById(R.id.ll_four);
		ll_five = (LinearLayout) findViewById(R.id.ll_five);
		ll_six = (LinearLayout) findViewById(R.id.ll_six);
		ll_seven = (LinearLayout) findViewById(R.id.ll_seven);
	}

}
