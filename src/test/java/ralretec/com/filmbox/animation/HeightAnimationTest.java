package ralretec.com.filmbox.animation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeightAnimationTest {

    @Test
    public void movesLayoutHeightBetweenBothEnds() {
        View panel = new View(RuntimeEnvironment.getApplication());
        panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        HeightAnimation collapse = new HeightAnimation(panel, 240, 40);
        collapse.applyTransformation(0.25f, new Transformation());
        assertEquals(190, panel.getLayoutParams().height);
        collapse.applyTransformation(1f, new Transformation());
        assertEquals(40, panel.getLayoutParams().height);
    }
}
