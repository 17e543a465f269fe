package unnamed;

/**
 * Text label with an optional image. With an action it is drawn as a framed button.
 */
public class LabelItem extends LayoutElement
{
	private String text;
	private int font;
	private boolean highlighted;
	private boolean labelPressed;
	private Callback action;
	private Object payload;
	public int imageIndex=-1;
	public int imageWidth;
	public int imageHeight;

	public LabelItem(String text,int font,Callback action,Object data)
	{
		super("");
		this.text=text;
		this.font=font;
		this.action=action;
		// The payload is dropped when there is no action, since it is only used when the action is
		// invoked.
		this.payload=action!=null?data:null;
	}

	public LabelItem(String text,int font)
	{
		this(text,font,null,null);
	}

	public void setImageIndex(int imageIndex)
	{
		if(this.imageIndex==imageIndex)
		{
			return;
		}
		this.imageIndex=imageIndex;
		this.imageWidth=CanvasPainter.getImageWidthAt(imageIndex);
		this.imageHeight=CanvasPainter.getImageHeightAt(imageIndex);
	}

	public void setText(String s)
	{
		this.text=s;
		if(owner!=null)
		{
			owner.register();
		}
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Runs the action whenever one exists.
	 */
	public boolean handleFire()
	{
		if(action==null)
		{
			return false;
		}

		action.invoke(payload);
		return true;
	}

	public int measureHeight(int width)
	{
		// Measured at the width draw wraps at: less 3 for the left inset, the image and its gap,
		// and a 'w' for a button's frame; buttons add 4 pixels for the frame.
		int lineWidth=width-3-(imageIndex!=-1?imageWidth+3:0)-(action!=null?CanvasPainter.getCharWidth(font,'w'):0);
		return TextRenderer.measureTextHeight(text,font,lineWidth,0)+(action!=null?4:0);
	}

	public void draw(CanvasPainter g,int width,int height)
	{
		int startX=3,lineWidth=width-3;
		if(imageIndex!=-1)
		{
			g.drawImageAt(imageIndex,0,height/2,6);
			startX+=imageWidth+3;
			lineWidth-=(imageWidth+3);
		}
		g.pushTranslation(startX,0);

		if(action!=null)
		{
			// text drawn as a button: measure, draw the frame, then draw the text inside it
			int w=CanvasPainter.getCharWidth(font,'w');
			// This first pass is drawn to get the text width for the frame; the text is drawn
			// again below, over the frame.
			int textWidth=TextRenderer.drawWrappedText(text,font,g,lineWidth-w,height,0,40);
			paintFrame(g,(width-(textWidth+w))/2,textWidth+w,margins[3]);

			g.pushTranslation(w/2,2);
			if(focused)
			{
				g.setColor(Palette.BORDER);
			}
			else
			{
				g.setColor(Palette.LIGHT_GRAY);
			}
			TextRenderer.drawWrappedText(text,font,g,lineWidth-w,height,0,8);
			g.popState();
			g.setColor(Palette.PANEL_BACKGROUND);
		}
		else
		{
			TextRenderer.drawWrappedText(text,font,g,lineWidth,height,0,0);
		}
		g.popState();
	}

	private void paintFrame(CanvasPainter g,int x,int width,int radius)
	{
		RgbColor currentBackground;
		RgbColor currentForeground;
		if(focused)
		{
			currentBackground=Palette.WHITE;
			currentForeground=Palette.SKY_BLUE;
		}
		else
		{
			currentBackground=Palette.MID_GRAY;
			currentForeground=Palette.CHARCOAL;
		}
		TextRenderer.drawGradientBevel(g,currentBackground,currentForeground,x,0,width-1,radius-1,2,2);
		TextRenderer.drawBeveledFrame(g,currentForeground,x,0,width-1,radius-1,2);
		g.setColor(Palette.BACKGROUND);
	}

	/**
	 * Labels with an action are always selectable; a plain label only while it is pressed.
	 */
	public boolean isUnselectable()
	{
		return action==null&&!labelPressed;
	}

	public boolean isEnabled()
	{
		return action==null&&labelPressed&&highlighted;
	}

	public void setPressed(boolean pressed)
	{
		this.labelPressed=pressed;
	}

	/**
	 * Highlighting also presses, but clearing the highlight leaves pressed as it was.
	 */
	public void setHighlighted(boolean highlighted)
	{
		this.highlighted=highlighted;
		if(highlighted)
		{
			this.setPressed(highlighted);
		}
	}
}
