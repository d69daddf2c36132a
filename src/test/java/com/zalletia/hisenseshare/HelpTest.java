package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help list's rows, the FAQ and the more/about/clean/update panels. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** The main screen on its help tab; returns the screen that row opens. */
    private static Intent openHelpRow(int row) {
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the connect screen and the welcome guide that the start opens
        }
        main.findViewById(R.id.layout_key_help).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_help_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void faqRowOpensQuestionsAndEachOpensItsAnswer() {
        Intent faq = openHelpRow(1);
        assertEquals(CommonProblemActivity.class.getName(), faq.getComponent().getClassName());
        Activity questions = Robolectric.buildActivity(CommonProblemActivity.class, faq).setup().get();
        ListView list = (ListView) questions.findViewById(R.id.lv_question_list);
        int[] sections = {R.id.ll_frist, R.id.ll_two, R.id.ll_three};
        int[] titles = {R.string.pr_title_one, R.string.pr_title_two, R.string.pr_title_three};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
            Intent answer = shadowOf(questions).getNextStartedActivity();
            Activity reply = Robolectric.buildActivity(ProblemReplyActivity.class, answer).setup().get();
            assertEquals(View.VISIBLE, reply.findViewById(sections[i]).getVisibility());
            assertEquals(reply.getString(titles[i]),
                    ((TextView) reply.findViewById(R.id.tv_title_connect)).getText().toString());
        }
    }

    @Test
    public void guideRowOpensTheGuide() {
        Intent guide = openHelpRow(0);
        assertEquals(ConnectMethodActivity.class.getName(), guide.getComponent().getClassName());
        Robolectric.buildActivity(ConnectMethodActivity.class, guide).setup();
    }
}
