/*
 * Turns taps and long presses on a RecyclerView into item callbacks that carry the touched child
 * view and its adapter position. Every event the list sees passes through onInterceptTouchEvent
 * into a gesture detector, which finds the child under the touch point and forwards it to the
 * listener.
 */
package multiple.rename.powerrenamer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ListItemListener extends RecyclerView.SimpleOnItemTouchListener{

    public interface OnItemClickListener{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }
    private final GestureDetectorCompat gesture;
    private final OnItemClickListener click;

    ListItemListener(final RecyclerView view, OnItemClickListener listener){
        this.click=listener;
        gesture=new GestureDetectorCompat(view.getContext(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                View childView=view.findChildViewUnder(e.getX(),e.getY());
                // A touch over empty space finds no child, and a null listener is tolerated, so
                // nothing is reported in either case.
                if(childView!=null&&click!=null){
                    click.onItemLongClick(childView,view.getChildAdapterPosition(childView));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View childView=view.findChildViewUnder(e.getX(),e.getY());
                if(childView!=null&&click!=null){
                    click.onItemClick(childView,view.getChildAdapterPosition(childView));
                }
                // Returning true marks the tap as consumed by the detector.
                return true;
            }
        });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        super.onTouchEvent(rv, e);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gesture.onTouchEvent(e);
        // Returning false never takes the event, so the list still scrolls and children still
        // handle their own touches while the detector only watches.
        return false;
    }
}
