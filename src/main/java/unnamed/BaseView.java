/*
 * Abstract Component for views that report whether they are finished and visible and paint
 * themselves; one constructor stores the given parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseView extends Component {

    public BaseView(Component parent) {
        
        this.parent = parent;
    }
    public BaseView() {
    }
    public abstract boolean isFinished();

    public abstract boolean isVisible();

    public abstract void paint(Graphics g);
    
}
