package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Defines an aggregate for complex components.
 * 
 * Whenever a child is removed or added the container is not validated. However, if a 
 * child is found to be invalid while being painted the container is set to invalid so
 * subsequent repaints don't keep repeating the same steps. This however should not be
 * relied upon, override paint and call validate() if the component is predicted to be
 * invalid for a while.
 * 
 */
public class ComponentContainer extends Component {
	protected Vector children = new Vector();
	/**
	 * Placement algorithm specified by containers.
	 */
	Layout layout = SizeLayout.INSTANCE;

	/**
	 * (Cached) list of components within this container that can accept input.
	 */
	protected Vector focusables = null;
	
	public ComponentContainer() {
		this(null);
	}

	public ComponentContainer(Layout layout) {
		if (layout != null) {
			this.layout = layout;
		}
	}
	
	/**
	 * Containers are never selectable themselves.
	 * 
	 * @see Component#isFocusable()
	 */
	public final boolean isFocusable() {
		return false;
	}
	
	public final void add(Component c) {
		// A component belongs to at most one container; adding it again to this one moves it to
		// the end.
		if (c.parent != null && c.parent instanceof ComponentContainer) {
			((ComponentContainer) c.parent).removeChild(c);
		}
		c.parent = this;
		
		children.addElement(c);
		valid = false;
	}
	
	public boolean removeChild(Component c) {
		int pos = children.indexOf(c);
		if (pos >= 0) {
			Component removed = ((Component) children.elementAt(pos));
			if (removed != null) {
				removed.parent = null;
				
				children.removeElementAt(pos);
				valid = false;
				/* 
				 * If the removed child has a view, a focus held by the child or that view is let go.
				 */
				if (removed.view != null) {
					AppContext ctx = AppContext.getInstance();
					if (ctx.getFocus() == removed || ctx.getFocus() == removed.view)
						ctx.setFocus(null);
				}
				removed.parent = null;
			}
		}
		else {
			return false;
		}
		return true;
	}
	
	public void paint(Graphics grf) {
		// keep track of current origin and clip
		int ox = grf.getTranslateX();
		int oy = grf.getTranslateY();
		int clx = grf.getClipX();
		int cly = grf.getClipY();
		int clw = grf.getClipWidth();
		int clh = grf.getClipHeight();
		// Fill the clip area unless the background color is 0xFF000000.
		if( backgroundColor != 0xFF000000) {
			grf.setColor(backgroundColor);
			grf.fillRect(clx, cly, clw, clh);
		}
		// Children paint in insertion order, so later ones draw over earlier ones.
		for (int i = 0; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			if (child.valid == false) {
				/* 
				 * Set the container to be invalid. Doing an actual validate() might
				 * cause conflicts for the code running in the paint method.
				 */
				valid = false;
				if (parent != null) {
					parent.invalidate();
				}
				else {
					invalidate();
				}
				// Painting stops here, so later children and the border are skipped for this pass.
				return;
			}
			if (!child.visible) {
				continue;
			}
			if (child.view != null) {
					/* 
					 * select the clip relative to the current origin
					 */
					if (child.view.intersects(clx, cly, clw, clh)) {
						grf.clipRect(child.view.x, child.view.y,
								child.view.width, child.view.height);
						/* Now we change the translation origin to the translated
						 * (inner) coordinate system.
						 */
						grf.translate(child.view.x, child.view.y);
						/*
						 * Now ask the inner coordinate system to paint itself, using
						 * the updated origin and clip regions.
						 */
						child.view.paint(grf);
						/* We can now restore the clipping and the origin to the
						 * original values.
						 */
						grf.translate(ox - grf.getTranslateX(), oy - grf.getTranslateY());
						grf.setClip(clx, cly, clw, clh);
					} 
			}
			else {
				if (child.intersects(clx, cly, clw, clh)) {
					grf.clipRect(child.x, child.y, child.width, child.height);
					grf.translate(child.x, child.y);
					
					child.paint(grf);
					// The translation is restored by difference, since the child's paint may have
					// moved it; setClip is needed because clipRect only ever narrows the clip.
					grf.translate(ox - grf.getTranslateX(), oy - grf.getTranslateY());
					grf.setClip(clx, cly, clw, clh);
				}
			}
		}

		if (bordered) {
			grf.setColor(AppContext.getTheme().getColor("border.color"));
			// drawRect covers width + 1 by height + 1 pixels, hence the minus one.
			grf.drawRect(0, 0, width - 1, height - 1);
		}
	}

	public void validate() {
		focusables = null;

		for (int i = 0; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			// Children are validated before the layout runs; a child that stays invalid is only
			// logged and the container is still marked valid.
			child.validate();
			if (!child.valid) {
				Log.log("Failed to validate component " + child.getClass().getName());
			}
		}

		layout.layout(this);
		valid = true;
	}
	
	/**
	 * Computes the (top-left) coordinate of a component relative to all parents. Does not
	 * take screen into account. Optionally, a <code>stopHere</code> parameter can be set
	 * to retrieve the coordinate of a component relative to this parent. 
	 * 
	 * @param c The component for which the origin will be computed.
	 * @param stopHere The parent at which the calculation stops (its own offset is not added).
	 * @return An array with <b>x</b> and <b>y</b> coordinate of the component. 
	 */
	protected static int [] computeOffset(Component c, ComponentContainer stopHere) {
		int x = 0;
		int y = 0;
		// Offsets add up to, but not including, stopHere; if stopHere is not an ancestor, the walk
		// goes all the way to the root.
		while (c != null && c != stopHere) {
			x += c.x;
			y += c.y;
			
			c = c.parent;
		}
		return new int[] { x, y };
	}
	
	protected void handleKey(int keyCode) {
		final AppContext ctx = AppContext.getInstance();
		final int direction = AppContext.translateKey(keyCode);
		final boolean navigationKey = 
			direction == Canvas.UP || direction == Canvas.DOWN ||
			direction == Canvas.LEFT || direction == Canvas.RIGHT;
 		
		if (navigationKey) {
			// The list is cached until the next validate() clears it.
			if (focusables == null) {
				focusables = getFocusables(true);
			}
			if (focusables.size() > 0) {
				int step = 0;
				int ptr = 0;
				if (layout instanceof Pageable == false) {
					// Without paging, UP and LEFT walk backwards from the last element, DOWN and
					// RIGHT forwards from the first.
					if (direction == Canvas.UP || direction == Canvas.LEFT) {
						ptr = focusables.size() - 1;
						step = -1;
					}
					else {
						ptr = 0;
						step = +1;
					}
				}
				else {
					// Pageable layouts move UP and DOWN by a whole page; LEFT and RIGHT still step
					// by one.
					int pageSize = ((Pageable) layout).getPageSize();
					if (direction == Canvas.UP) {
						ptr = focusables.size() - 1;
						step = -pageSize;
					}
					else if (direction == Canvas.DOWN) {
						ptr = 0;
						step = pageSize;
					}
					else if (direction == Canvas.LEFT) {
						ptr = focusables.size() - 1;
						step = -1;
					}
					else {
						ptr = 0;
						step = +1;
					}
				}

				/*
				 * Find the currently focused element and step from its position.
				 */
				Component f = ctx.getFocus();
				if (f != null) {
					// With the focused element found, the start position becomes its index plus
					// the step; if the focus lies outside this container, ptr keeps the default
					// start chosen above.
					int currentIndex = focusables.indexOf( f );
					if (currentIndex >= 0) {
						ptr = currentIndex + step;
						/* Clamp only when starting from an inner element.
						 */
						if (currentIndex > 0 && currentIndex < focusables.size() - 1) {  
							if (ptr < 0) {
								    ptr = 0;
							} else if (ptr > focusables.size() - 1) {
								ptr = focusables.size() - 1;
							}
						}
					}
				}
				
				if (ptr >= 0 && ptr < focusables.size()) {
					Component next = (Component) focusables.elementAt(ptr);
					ctx.setFocus(next);
					// The key is also passed to the newly focused component.
					next.handleKey(keyCode);
				}
				else {
					/*
					 * End of the internal focusables list. If the current 
					 * parent is a scrollbar, schedule a scroll operation.
					 */
					if (parent != null && parent instanceof Scrollbar) {
						final Scrollbar pane = (Scrollbar) parent;
						switch (direction) {
						case 	Canvas.UP: 
							pane.scrollVertical(-pane.vStep);
							return;
						case 	Canvas.DOWN: 
							pane.scrollVertical(pane.vStep);
							return;
						case 	Canvas.LEFT: 	
							if ((pane.getFlags() & 0x100) == 0x100) {
								pane.scrollHorizontal(-pane.sideStep);
								return;
							} else {
								pane.scrollVertical(-pane.pageStep);
								return;
								}
						case 	Canvas.RIGHT:
							if ((pane.getFlags() & 0x100) == 0x100)
								pane.scrollHorizontal(pane.sideStep);
							else
								pane.scrollVertical(pane.pageStep);
							return;
						default:
							break;
						}
						return;
					}
					else {
						/*
						 * If this is the root we can manually set the focus to something else.
						 */
						if (parent == null && focusables.size() > 0) {
							ctx.setFocus(null);
							ctx.dispatchKey(keyCode);
							return;
				        }
					}
				}
			}
		}

		// Non-navigation keys, and navigation keys when there is nothing focusable, go to the
		// default handling.
		super.handleKey(keyCode);
	}

	public Vector getFocusables(boolean includeSubcontainers) {
		final Vector found = new Vector();

		for (int i = 0; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			/*
			 * Scrollbars are always focusable.
			 */
			if (child.isFocusable() || child instanceof Scrollbar) {
				found.addElement(child);
			}
			else {
				if (includeSubcontainers && child instanceof ComponentContainer) {
					ComponentContainer container = (ComponentContainer) child;
					Vector nested = container.getFocusables(includeSubcontainers);
					for (int j = 0; j < nested.size(); j++) {
						found.addElement(nested.elementAt(j));
					}
				}
			}
		}

		return found; 
	}
	
	public int getChildCount() {
		return children.size();
	}
	
	public Component getChild(int i) {
		return (Component) children.elementAt(i);
	}

	public int [] getDefaultSize() {
		if (parent == null) {
			AppContext ctx = AppContext.getInstance();
			return new int [] {
				ctx.getWidth(),
				ctx.getHeight()
			};
		}
		if (parent instanceof Scrollbar) {
			Scrollbar sp = (Scrollbar) parent;
			return new int [] {
				sp.viewWidth,
				sp.viewHeight
			};
		}

		return super.getDefaultSize();
	}

	public String toString() {
		return super.toString() + " (" + children.size() + ")";
	}
}
