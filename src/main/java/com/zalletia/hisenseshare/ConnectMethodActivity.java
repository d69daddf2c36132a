/*
 * Shows three connection guides in a swipeable ViewPager, with one dot indicator per page.
 * onCreate inflates each page layout and puts highlighted, HTML-formatted instruction text into a
 * text view specific to that page. It then hands the pages to GuideViewPagerAdapter and builds the
 * dots. PageChangeListener forwards each page selection to setCurDot, which enables the new dot,
 * disables the old one and tracks the selection in currentIndex. The back arrow finishes the
 * activity.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConnectMethodActivity extends Activity implements View.OnClickListener{

    private ViewPager vp;
    private GuideViewPagerAdapter adapter;
    private List<View> views;

    private ImageView[] dots;
    /**
     * Index of the dot that is currently enabled. setCurDot relies on it to know which dot to
     * disable.
     */
    private int currentIndex;
    /**
     * Static, but reassigned on every onCreate. Its length (3) sets both the number of pages
     * inflated and the number of dots.
     */
    private static int[] pics;
    private TextView pinConnectStep2;
    private TextView tvQrcodeConnectStep1;
    private TextView tvNfcStep1;
    private ImageView iv_doc_three;
    private ImageView iv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_method);
        views = new ArrayList<View>();
        iv_doc_three = (ImageView)findViewById(R.id.iv_doc_three);
        // 初始化引导页面
        pics = new int[]{
                R.layout.connect_type_one,
                R.layout.connect_type_two,
                R.layout.connect_type_three
        };
        iv_doc_three.setVisibility(View.VISIBLE);
        // Wraps the bracketed app name in the colored font tag, e.g. name N becomes <font
        // color='#1DB7B5'>[N]</font>. Html.fromHtml later renders that as colored text.
        String highLite = Constants.stringFormat(Constants.FORMAT_HIGHLIGHT, "[" + getString(R.string.app_name) + "]");
        for(int i = 0; i < pics.length; i++) {
            View view = LayoutInflater.from(this).inflate(pics[i], null);
            // Only the first page has the PIN step text view, so the lookup is limited to the view
            // inflated from that layout.
            if (i ==0){
                pinConnectStep2 = (TextView) view.findViewById(R.id.tv_pin_connect_step2);
                String html = getString(R.string.tv_connect_pin_code_step2, highLite);
                pinConnectStep2.setText(Html.fromHtml(html));
            }
            // With three layouts, pics.length - 2 is 1, the second page. The QR step fills two
            // highlighted arguments: the app name and the scan-button label.
            if (i == pics.length -2){
                tvQrcodeConnectStep1 = (TextView) view.findViewById(R.id.tv_qrcode_connect_step1);
                String html = getString(R.string.tv_connect_qrcode_step1, highLite,Constants.stringFormat(Constants.FORMAT_HIGHLIGHT,
                        "[" + getString(R.string.qr_scan_connect) + "]"));
                tvQrcodeConnectStep1.setText(Html.fromHtml(html));
            }
            // pics.length - 1 is 2, the last page, which holds the NFC step text.
            if (i ==pics.length -1){
                tvNfcStep1 = (TextView)view.findViewById(R.id.tv_nfc_step1);
                String html = getString(R.string.tv_nfc_step1, highLite);
                tvNfcStep1.setText(Html.fromHtml(html));
            }
            views.add(view);
        }
        vp = (ViewPager) findViewById(R.id.vp_guide);
        // Built only after the loop, so the adapter gets all three pages at once.
        adapter = new GuideViewPagerAdapter(views);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new PageChangeListener());

        // Runs after the pager exists. It enables dot 0 to match the pager's initial page.
        initDots();
        iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化导航小圆点
     */
    private void initDots() {
        // Takes the dots from the first pics.length children of this layout, so the layout must
        // contain at least three ImageView children in page order.
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        dots = new ImageView[pics.length];

        // 循环取得小点图片
        for (int i = 0; i < pics.length; i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            // The enabled state marks the selected dot. All dots start disabled, and only dot 0 is
            // enabled after the loop.
            dots[i].setEnabled(false);// 都设为未选中
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
        }

        currentIndex = 0;
        dots[currentIndex].setEnabled(true);// 设置为选中状态
    }

    /**
     * 设置当前view
     */
    private void setCurView(int position) {
        if (position < 0 || position >= pics.length) {
            return;
        }
        vp.setCurrentItem(position);
    }

    /**
     * 设置当前指示点
     */
    private void setCurDot(int position) {
        // Returns early when the position is already current, so selecting the same page again
        // leaves the dots unchanged.
        if (position < 0 || position > pics.length || currentIndex == position) {
            return;
        }
        // Example: swiping from page 0 to page 1 enables dots[1], disables dots[0], then sets
        // currentIndex to 1 so the next change disables the right dot.
        dots[position].setEnabled(true);
        dots[currentIndex].setEnabled(false);

        currentIndex = position;
    }

    @Override
    public void onClick(View v) {
    }

    // 设置监听器的处理方法
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        // 当新的页面被选中时调用
        @Override
        public void onPageSelected(int position) {
            // Page selection is the only thing that moves the dot indicator.
            setCurDot(position);
        }

        // 当ViewPager滑动状态改变时
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    }
}
