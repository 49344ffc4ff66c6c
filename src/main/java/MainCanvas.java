/*
 * Full-screen game canvas that hands key, pointer, command and visibility events to the midlet and
 * draws two soft-key labels or icons over the bottom of each frame the midlet paints. Pointer
 * presses in the bottom strip trigger the soft commands first. Drags are reduced to one direction
 * code sent through handleMotion. setActive and the paused and showSkip flags decide whether hide
 * and show events pause or resume the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
implements CommandListener
{
	/**
	 * Must be set before the canvas gets events or paints, as the handlers call through it.
	 */
	public GameMIDlet midlet = null;
	
	/**
	 * Set by setActive(true), so the show event caused by making this canvas current is swallowed
	 * instead of resuming the game.
	 */
	private boolean showSkip = false;
	/**
	 * Set by setActive(false); while it is true a hide event does not call pauseApp.
	 */
	private boolean paused = false;

	private Command leftCommand = null;
	private Command rightCommand = null;
	private Image leftIcon = null;
	private Image rightIcon = null;
	private Font font;
	
	/**
	 * Direction code of the current drag run (1 up, 2 down, 3 left, 4 right, 0 none); dragCount
	 * counts repeated moves in that run.
	 */
	private int lastDirection = 0x00;
	/**
	 * Position of the previous drag event, from which each drag's movement is measured.
	 */
	private int lastX = 0;
	private int lastY = 0;
	private int dragCount = 0x00;

	public MainCanvas()
	{
		// false leaves key events delivered to keyPressed, keyRepeated and keyReleased.
		super(false);

		setFullScreenMode(true);

		font = Font.getFont(Font.FACE_MONOSPACE,
							Font.STYLE_PLAIN,
							Font.SIZE_SMALL);
	}

	public final void paint(Graphics g)
	{
		// Any Throwable from the midlet's paint or the soft keys is swallowed, so an exception
		// never leaves paint.
		try
		{
			midlet.paint(g);

	        // Drawn last so the labels stay on top of the game frame.
	        drawSoftKeys(g);
		}
		catch(Throwable t) {}
	}

	protected final void keyPressed(int keyCode)
	{
		try
		{
			midlet.handleKeyAction(keyCode);
		}
		catch(Throwable t) {}
	}
	protected final void keyRepeated(int keyCode)
	{
		try
		{
			midlet.handleKeyRepeat(keyCode);
		}
		catch(Throwable t) {}
	}
    protected final void keyReleased(int keyCode)
	{
		try
		{
			midlet.handleKeyRelease(keyCode);
		}
		catch(Throwable t) {}
	}
    
	protected final void hideNotify()
	{
		try
		{
			if(!paused)
				midlet.pauseApp();
		}
		catch(Throwable t) {}
	}
	protected final void showNotify()
	{
		try
		{
			// The first show after setActive(true) only clears the flag; later shows resume the
			// game.
			if(showSkip)
				showSkip = false;
			else
				midlet.resumeGame();
		}
		catch(Throwable t) {}
	}

	public final void setActive(boolean active)
	{
		if(active)
		{
			paused = false;
			showSkip = true;

			Display.getDisplay(midlet).setCurrent(this);
		}
		else
		{
			paused = true;
		}
	}

    /**
     * Command types choose the side: SCREEN, OK, HELP and ITEM go left; BACK, CANCEL, STOP and
     * EXIT go right. Other types are ignored, and a new command replaces the previous one on its
     * side.
     */
    public final void setSoftCommand(Command command, Image image)
    {
        switch(command.getCommandType())
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = command;
				leftIcon = image;
			}
			break;
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = command;
				rightIcon = image;
			}
		}
	}
	public final void removeSoftCommand(Command command)
	{
        switch(command.getCommandType())
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = null;
				leftIcon = null;
			}
			break;
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = null;
				rightIcon = null;
			}
		}
	}
	/**
	 * Drawn after the midlet's paint, with the clip limited to the bottom strip so only that band is
	 * touched.
	 */
	private void drawSoftKeys(Graphics g)
	{
		// The strip is the font height plus 6 pixels tall, and label bottoms sit 3 pixels above
		// the screen edge.
		int itemHeight = font.getHeight() + 2;
		int margin = 2;
		int y = GameMIDlet.screenHeight - margin;
		
		g.setClip(	0, GameMIDlet.screenHeight - (itemHeight + margin + 2),
					GameMIDlet.screenWidth, itemHeight + margin + 2);

		g.setFont(font);

		if(leftCommand != null)
		{
			if(leftIcon != null)
			{
				g.drawImage(leftIcon, margin, y, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				int x = 1 + margin;
				
				// Four black copies offset by one pixel in each direction form an outline, so the
				// white label reads over any background.
				g.setColor(0x000000);
				g.drawString(leftCommand.getLabel(), x - 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), x, y - 1 - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), x + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), x, y - 1 + 1, Graphics.BOTTOM | Graphics.LEFT);
	
				g.setColor(0xFFFFFF);
				g.drawString(leftCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if(rightCommand != null)
		{
			if(rightIcon != null)
			{
				g.drawImage(rightIcon, GameMIDlet.screenWidth - margin, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			{
				// Right-anchored at the screen edge minus the margin, mirroring the left label.
				int x = GameMIDlet.screenWidth - margin;
				
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(), x - 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), x, y - 1 - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), x + 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), x, y - 1 + 1, Graphics.BOTTOM | Graphics.RIGHT);
				
				g.setColor(0xFFFFFF);
				g.drawString(rightCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		// Commands from the platform and from soft-key taps both reach handleCommand.
		midlet.handleCommand(command);
	}

	public final void pointerPressed(int x, int y)
	{
		boolean event = false;
		
		// Taps in the bottom 22 pixels hit a soft key. The screen is split at its middle, and a
		// tap exactly on the middle column hits neither side.
		if(y >= GameMIDlet.screenHeight - 20 - 2)
		{
			if(x < (GameMIDlet.screenWidth >> 0x01))
			{
				if(leftCommand != null)
				{
					midlet.handleCommand(leftCommand);

					event = true;
				}
			}
            else if(x > (GameMIDlet.screenWidth >> 0x01))
			{
				if(rightCommand != null)
				{
					midlet.handleCommand(rightCommand);

					event = true;
				}
			}
		}

		// A tap that hit no set command still goes to the midlet as a plain press.
		if(!event)
			midlet.handlePointerPress(x, y);
	}
	public final void pointerReleased(int x, int y)
	{
		midlet.handlePointerRelease(x, y);

		// Ends the drag run so the next drag starts a new one.
		dragCount = 0x00;
		lastDirection = 0x00;
	}
	public final void pointerDragged(int x, int y)
	{
		int
		
			 dx = x - lastX
			,dy = y - lastY;
        
		lastX = x;
		lastY = y;
		
		int direction = 0x00;
		
		// The larger axis wins, and a tie counts as horizontal: dx 3, dy -3 gives 4.
		if(Math.abs(dx) >= Math.abs(dy))
		{
			if(dx > 0x00)
				direction = 0x04;
			else
				direction = 0x03;
		}
		else
		{
			if(dy > 0x00)
				direction = 0x02;
			else
				direction = 0x01;
		}

		// A direction is reported once it has repeated five times after the drag turned to it, and
		// again every fifth move after that; every other move sends 0. Example: moving right,
		// events 1 to 5 send 0 and event 6 sends 4.
		if(direction == lastDirection)
		{
			dragCount++;

			if(dragCount >= 0x05)
			{
				midlet.handleMotion(direction, x, y);

				dragCount = 0x00;
			}
			else
			{
				direction = 0x00;

                midlet.handleMotion(direction, x, y);
			}
		}
		else
		{
			lastDirection = direction;
			dragCount = 0x00;
			
			midlet.handleMotion(0x00, x, y);
		}
	}
}
