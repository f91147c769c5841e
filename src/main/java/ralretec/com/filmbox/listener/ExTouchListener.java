/*
 * Builds a touch listener that grows or shrinks the touched view's parent by animating its height
 * between height and height_max over 400 ms. A press stores the start Y. On release, a drag up of
 * more than 10 pixels grows the parent, and a drag down of more than 10 shrinks a fully expanded
 * one. startY lives on the outer object, so every listener it returns shares it.
 */
package ralretec.com.filmbox.listener;

import android.view.MotionEvent;
import android.view.View;

import ralretec.com.filmbox.animation.HeightAnimation;

public class ExTouchListener {

    int height;
    int height_max;

    public ExTouchListener(int height, int height_max)
    {
        this.height=height;
        this.height_max=height_max;
    }

    float startY;
    int old_height=-1;

    public View.OnTouchListener GetMovDetTouchListener()
    {
        return new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View arg0, MotionEvent pArg1) {
                switch (pArg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY=pArg1.getY();
                        break;
                    case MotionEvent.ACTION_UP:

                        float endY=pArg1.getY();

                        View lin_txt_and_det=(View)arg0.getParent();

                        old_height=old_height==-1? lin_txt_and_det.getHeight():old_height;
                        if(endY<startY)
                        {

                            // Moves of 10 pixels or less count as taps; growth is skipped once the
                            // parent already measures height_max or more.
                            if((startY-endY)>10)
                            {
                                if(lin_txt_and_det.getMeasuredHeight()<height_max)
                                {
                                    HeightAnimation animHeight=new HeightAnimation(lin_txt_and_det,lin_txt_and_det.getMeasuredHeight(),height_max);
                                    animHeight.setDuration(400);

                                    lin_txt_and_det.startAnimation(animHeight);
                                }

                            }
                        }
                        else if ((endY-startY)>10 && lin_txt_and_det.getMeasuredHeight()>height &&  lin_txt_and_det.getMeasuredHeight()>=height_max){

                            // E.g. with height 100 and height_max 300, a 20-pixel drag down at 300
                            // animates back to 100, while at 200 nothing happens.
                            HeightAnimation animHeight=new HeightAnimation(lin_txt_and_det,lin_txt_and_det.getMeasuredHeight(),height);
                            animHeight.setDuration(400);

                            lin_txt_and_det.startAnimation(animHeight);

                        }


                        break;

                    default:
                        break;
                }
                // Consuming ACTION_DOWN as well is what lets this view receive the matching
                // ACTION_UP.
                return true;
            }
        };
    }

}
