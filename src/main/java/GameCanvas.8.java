/*
 * Draws and drives the game's text overlays: a bitmap font renderer, paged typewriter dialogue
 * with portraits, fading credit pages, centred confirm boxes and key prompts. Each show method
 * loads text into shared statics, builds an anonymous Panel subclass, adds it to the GameCanvas
 * and focuses it. From then on the panel's paintContent runs the per-frame animation and its
 * onSelect reads keys. When the panel finishes, it closes itself and hands control on to
 * nextTarget. An Actor target gets advanceSequence or advanceCommand; any other target is cast to
 * Panel and gets onMessage with the panel's tag and its active value. Dialogue state lives in
 * static fields, so only one paged dialogue can run at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: rendering, input and dialogue.
public final class GameCanvas extends Canvas implements Runnable 
{
    // Data file paths inside JAR.
    public static String strPath  = "/str";
    public static String binPath  = "/bin";
    public static String aPath = "/a";
   public static String sPath = "/s";
   public static String mapPath = "/map";
   public static String iPath = "/i";
    public static String tabinPath = "/tabin";
    public static String itbinPath = "/itbin";
     public static String fPath = "/f"; 
    public boolean running;
    public boolean paused2;
    public boolean dialogOpen2;
    public boolean inBattle;     
    public boolean busy;
    public boolean ended;
    public static String lastMessage;
    public boolean initialized = false;
    public boolean dirty;
    public static Font smallFont;
    public static Font smallFont2; 
    public static final int screenWidth;
    public static final int lineHeight;
    public static final int borderSize;
     public static int frameCounter3;
     public static String playerName; // player name
     /**
      * The final modifier fixes only the array reference; showConfirmDialog writes the chosen
      * answer (0 or 1) into one of its slots before advancing an Actor's sequence.
      */
     public static final short[] animStartA; 
     /**
      * finishCredits sets the entries listed in a sprite set's imageRefs back to null, so anything
      * reading this array must handle null slots.
      */
     public static Image[] fxImages;
     public static SpriteSet[] spriteSets;    
    public int camX;             
    public int camY;
    public static String[] itemTitles;
    /**
     * Along with itemTitles, itemTimes and saveExists, this is replaced by a fresh two-element
     * array when a new game is confirmed, so index 0 and 1 are the only valid slots afterwards.
     */
    public static short[] saveLevels;
    public static long[] itemTimes;
    public static boolean[] saveExists;
    public static long[] startTimes;//记录各个存档的游戏开始时间，以ms为单位
    
 		    /**
 		     * Glyph bitmaps stored as two bytes per row and baseline rows per glyph; the glyph for
 		     * fontChars.charAt(n) starts at byte n * baseline * 2.
 		     */
 		    private static byte[] fontBits;
		    private static String fontChars;
		    /**
		     * Glyph height and width in pixels for the bitmap font; the two-byte row layout covers
		     * at most 16 columns.
		     */
		    public static int baseline;
		    /**
		     * Advance widths used by measureText: charSpacing for bitmap glyphs with code 255 or
		     * above, halfSpacing for those below 255.
		     */
		    public static int charSpacing;
		    public static int halfSpacing;
		       /**
		        * Returns true for any char below 255, so 255 itself and everything above it take
		        * the full charSpacing.
		        */
		       private static boolean isNarrowChar(char c) {
		        if (c < 255) {
		            return true;
		        }
		        return false;
		    }    		
	    	/**
	    	 * Sums per-character advances in three tiers: chars missing from fontChars use
	    	 * smallFont2's own width, present chars below 255 add halfSpacing, and the rest add
	    	 * charSpacing. For example, if both chars of a two-char string appear in fontChars,
	    	 * and one is below 255 while the other is not, the result is halfSpacing +
	    	 * charSpacing. An empty string gives 0.
	    	 */
	    	public static int measureText(String text) {
		        int totalWidth = 0;
		        
		        for (int i = 0; i < text.length(); i++) {
		            char c = text.charAt(i);
		            
		            if (fontChars.indexOf(c) == -1) {
		                totalWidth += smallFont2.charWidth(c);
		            } else if (isNarrowChar(c)) {
		                totalWidth += halfSpacing;
		            } else {
		                totalWidth += charSpacing;
		            }
		        }
		        
		        return totalWidth;
		    }
   		/**
   		 * Plots one glyph pixel by pixel in the current colour, with (x, y) as the top-left
   		 * corner. Returns true when the bitmap was used. It returns false when the char is missing
   		 * from fontChars and the system font drew it instead.
   		 */
   		private static boolean drawFontChar(Graphics g, char c, int x, int y) {
        String chars = fontChars;
        byte[] bits = fontBits;
        int base = baseline;
        
        int charIndex = chars.indexOf(c);
        // indexOf returns -1 for a missing char, which makes this offset negative whenever
        // baseline is positive; the test below relies on that. Example: baseline 12 and index 3
        // give offset 72.
        int dataOffset = charIndex * (base << 1);
        
        if (dataOffset < 0) {
            
            g.drawChar(c, x, y, 0);
            return false;
        }
        
        int currentY = y;
        
        for (int row = 0; row < base; row++) {
            int currentX = x;
            
            for (int col = 0; col < base; col++) {
                byte bitData;
                
                // Columns 0-7 come from the row's first byte, most significant bit first, and
                // columns 8-15 from its second byte. With offset 72, row 5 and column 10 read
                // bits[83] with mask 1 << 5.
                if (col < 8) {
                    bitData = bits[dataOffset + (row << 1)];
                    int bitMask = 1 << (7 - col);
                    
                    if ((bitMask & bitData) != 0) {
                        // A line whose two end points are the same plots a single pixel.
                        g.drawLine(currentX, currentY, currentX, currentY);
                    }
                } else {
                    bitData = bits[dataOffset + (row << 1) + 1];
                    int bitMask = 1 << (15 - col);
                    
                    if ((bitMask & bitData) != 0) {
                        g.drawLine(currentX, currentY, currentX, currentY);
                    }
                }
                currentX++;
            }
            currentY++;
        }
        
        return true;
    }
	   /**
	    * Scrolls the palette vertically in drawFontCharColored: each step moves every row's colour
	    * one palette slot.
	    */
	   public static int colorPhase;
    	    public static int[] palette;
	    /**
	     * Same glyph decoding as drawFontChar, but each set pixel takes palette[(row + colorPhase)
	     * % 12], so palette must hold at least 12 entries. The Graphics colour is left at the last
	     * palette entry used, so callers must set their colour again afterwards.
	     */
	    private static boolean drawFontCharColored(Graphics g, char c, int x, int y) {
    String chars = fontChars;
    byte[] bits = fontBits;
    int base = baseline;
    
    int charIndex = chars.indexOf(c);
    int dataOffset = charIndex * (base << 1);
    
    if (dataOffset < 0) {
        g.drawChar(c, x, y, 0);
        return false;
    }
    
    for (int row = 0; row < base; row++) {
        for (int col = 0; col < base; col++) {
            boolean bitSet;
            
            if (col < 8) {
                byte bitData = bits[dataOffset + (row << 1)];
                int bitMask = 1 << (7 - col);
                bitSet = (bitMask & bitData) != 0;
            } else {
                byte bitData = bits[dataOffset + (row << 1) + 1];
                int bitMask = 1 << (15 - col);
                bitSet = (bitMask & bitData) != 0;
            }
            
            if (bitSet) {
                // Example: colorPhase 5 on row 9 gives index 14 % 12 = 2.
                int colorIndex = (row + colorPhase) % 12;
                g.setColor(palette[colorIndex]);
                g.drawLine(col + x, row + y, col + x, row + y);
            }
        }
    }
    
    return true;
}

     /**
      * Makes sure sprite set 15 is loaded and the shared cursorSprite exists, then reads one byte
      * of its frame table as an unsigned value from 0 to 255. Records are five bytes apart: frame
      * 8 reads frames[41] here and frames[42] in getFrameY. showConfirmDialog uses the pair as its
      * box width and height.
      */
     public static final int getFrameX(int idx) {
	      loadSpriteSet(15);
	      	if (cursorSprite == null) {
		    cursorSprite = new Actor();
		    cursorSprite.spawn(0, 15, 0, 0);
		}
	      return cursorSprite.spriteData.frames[1 + idx * 5] & 255;
      }
   
      public static final int getFrameY(int idx) {
	      loadSpriteSet(15);
	      	if (cursorSprite == null) {
		    cursorSprite = new Actor();
		    cursorSprite.spawn(0, 15, 0, 0);
		}
	      return cursorSprite.spriteData.frames[2 + idx * 5] & 255;
      }  
  /**
   * Created lazily by getFrameX or getFrameY and then shared; both spawn it from sprite set 15 at
   * the origin.
   */
  public static Actor cursorSprite;
	    /**
	     * Prepares the static dialogue state (speaker, wrapped lines, page counters, portrait) and
	     * pushes a full-screen panel that types the text three lines per page. Line slot i on page
	     * p is keyNames[p * 3 + i]. Because the state is static, a second call before the first
	     * dialogue closes overwrites the lines the first panel is showing.
	     */
	    public static void showPagedText(final GameCanvas game, String speakerName,
		String messageText, int portraitIdx, final boolean showImage, final Object nextTarget, final String callbackTag)
	     {
		System.out.println("aaa");
	   
		        // indexC is the portrait's index into imageIds, or -1 for no portrait; it is
		        // always -1 when imageIds is null, whatever portraitIdx says.
		        if (imageIds == null) {
	                indexC = -1;
	            } else {
	                indexC = portraitIdx;
	            }
	            indexA = 0;         // 当前页
	            
	            if (speakerName != null) {
	               // When the speaker equals the fixed default name, the current playerName is
	               // shown in its place. A null speakerName leaves keyString as it was.
	               if (playerName != "\u4ed9\u5c06 \u8fc7\u5929" && speakerName.equals("\u4ed9\u5c06 \u8fc7\u5929")){
	               	keyString = playerName; //对话框的说话者名字为主角名时，取主角名字
	               }else{
	               	keyString = speakerName;
	               }	
	            }
	            
	            // indexB records the number of wrapped lines; the page count is that number
	            // divided by 3, rounded up.
	            keyNames = wrapText(messageText, smallFont2, 237 , '^');
	            indexB = keyNames.length;
	            updateKeys();
	            
	              Panel panelText;
	      	   // The panel reads and writes the static dialogue fields directly, and it keeps its
	      	   // own typing position in lineIndex, charIndex and lineBuffer.
	      	   panelText =  new Panel(game, callbackTag, 0, 0,240,320) {

                     private final Object callback = nextTarget;
                     private final String key = callbackTag;
                     private final boolean textOnLeft = showImage;
					
									public short tick;
									public Image background;
									public int lineIndex;
									public StringBuffer lineBuffer;
									public int charIndex;
								{
						                // The text box backdrop is a solid image 240 wide and gapA
						                // + 1 high, drawn at gapB on every frame.
						                background =
			                             createSolidImage(0xB00F0F4E, 240, gapA + 1);
			                            lineBuffer = new StringBuffer();
								 }
						            // Key 16 acts in one of three ways, chosen in order: finish
						            // typing the current page at once, turn to the next page, or
						            // close and notify the callback.
						            public final void onSelect()
                                   {
					              if (isPressed(16)) 
					              {//当前页的全文展示完成后，按确定键，首先切换到下一页，若没有下一页则关闭
					                   int renderIndex = indexA * 3 + lineIndex;
						               // True while the current line is still being typed:
						               // lineBuffer is shorter than the full line.
						               boolean contComplete = lineBuffer.length() < keyNames[renderIndex].length();
			                           int linesOnLastPage = indexB % 3;
						                boolean thirdLineIncreasesIndexA = linesOnLastPage == 0 ? false : true;
						                // Example: with indexB 7, linesOnLastPage is 1 and the
						                // page count is 7 / 3 + 1 = 3, so more pages remain only
						                // while indexA is below 2.
						                boolean thereAreMorePages = (indexA + 1) < (indexB / 3 + (thirdLineIncreasesIndexA ? 1 : 0));
				
						                // Skipping jumps to the page's last line and shows it in
						                // full. paintContent draws the earlier slots straight from
						                // keyNames, so the whole page appears at once.
						                if (contComplete) 
						                {
						                    lineIndex = 2;
						                    if (thereAreMorePages) 
						                    {
						                        lineIndex = 2;
						                    }else
						                    {
						                        // On the last page the final slot is linesOnLastPage
						                        // - 1. With 7 lines on page 2, lineIndex becomes 0
						                        // and the line shown is keyNames[6].
						                        lineIndex = linesOnLastPage == 0 ? 2 : linesOnLastPage - 1;
						                    }
						                    renderIndex = indexA * 3 + lineIndex;
						                    lineBuffer = new StringBuffer(keyNames[renderIndex]);
						                    charIndex = lineBuffer.length();
					                    }else if (thereAreMorePages) 
					                    {
						                        // Resetting tick makes typing on the new page start
						                        // on the same even/odd beat as before.
						                        lineIndex = 0;
							                    charIndex = 0;
			                                    // delete clamps an end index past the length, so
			                                    // passing the capacity empties the buffer whatever
			                                    // its size.
			                                    lineBuffer.delete(0, lineBuffer.capacity());
						                       indexA++;
				                               tick = 0;
					                    }else
					                    { 
					                    	// The static fields are cleared before the callback
					                    	// runs, so a callback that opens a new dialogue starts
					                    	// from clean state.
					                    	close();
			                                 indexA = 0;
				                             indexB = 0;
			
							                   keyString = null;
						                      keyNames = null;
			                                    background = null;
						
						                    // The portrait loaded each frame by paintContent is
						                    // released here, once the dialogue is done.
						                    if (indexC != -1) 
						                     {
					                            releaseImage(imageIds[indexC]);
					                        }
					
						                    // A null callback ends the chain; a non-Actor callback
						                    // must be a Panel, or the cast throws.
						                    if (callback != null) {
						                        if (callback instanceof Actor) {
					
						                            ((Actor) callback).advanceSequence();
			                                        
							                    }else 
						                        {
			                                        ((Panel) callback).onMessage(key, active);
						                        }
						                    }
					                    }
				                    }
                        }
						                // Advances the typewriter on every call, then draws the
						                // name plate, the portrait, the backdrop and the three
						                // line slots of the current page.
						                public final void paintContent(Graphics g) 
						                {


				                            int saved = g.getColor();


                                             // One character is typed every second frame, so a
                                             // 20-char line takes about 40 frames.
                                             tick++;

                                             int renderIndex = indexA * 3 + lineIndex;
						                    // When a slot reaches its second-to-last char, and it
						                    // is not the page's third slot, and another line
						                    // exists, typing moves on to the next slot. Earlier
						                    // slots are drawn in full from keyNames, so the last
						                    // char still shows.
						                    if (charIndex == keyNames[renderIndex].length() - 1 && lineIndex < 2 && renderIndex + 1 < keyNames.length) 
						                    {
							                    lineIndex++;
                                                lineBuffer.delete(0, lineBuffer.capacity());
                                                charIndex = 0;
                                            }else if (tick % 2 == 0 && charIndex < keyNames[renderIndex].length()) 
                                            {
                                                // This branch finishes the third slot, or the final
                                                // line, up to its last char, and then stops.
                                                lineBuffer.append(keyNames[renderIndex].charAt(charIndex));
                                                charIndex++;
                                            }
				
							                // With showImage true, the name plate sits at the left
							                // and the portrait at the right edge; otherwise the
							                // sides are swapped.
							                if (textOnLeft) 
						                    {
						
						                        if (keyString != null) 
                                                 {
                                                      // The plate is 4 px wider than the name. The clip is
                                                      // 2 px wider than the plate so the outline's right
                                                      // edge stays visible, and the clip is reset before
                                                      // the name is drawn.
                                                      int namePlateW = smallFont2.stringWidth(keyString) + 4;
						                              int nameX = 0;
								                      g.setClip(x + 2, y + gapE, namePlateW + 2, 25);
						                              g.setColor(0xC0F2E);
		
						                            g.fillRect(x + 2, y + gapE, namePlateW, gapD);
						                            g.setColor(0xFFFFFF);
                                                    g.drawRect(x + 2, y + gapE, namePlateW, gapD);
						                            g.setClip(0, 0, 240, 320);
						                            g.drawString(keyString, x + 4, y + gapE + 2, 0);
                                                 }
											   
			                                               
							                        if (indexC != -1) 
							                        {
                                                         g.setClip(0, 0, 240, 320);
                                                         Image img = loadImage(imageIds[indexC]);
						                                 Image readyImage2 = loadImage(imageIds[indexC]);
                                                         int portraitW = img.getWidth();
                                                         int portraitH = img.getHeight();
                                                         // The portrait is drawn 70 px in from the panel's
                                                         // right edge, and drawSprite receives transform 2.
                                                         drawSprite(g, readyImage2, 0, 0, img.getWidth(), img.getHeight(), 2, x + width - 70, y + gapC, 0);
									                }
				
							             }else 
							            {
				
											if (keyString != null) {
					                            int namePlateW = smallFont2.stringWidth(keyString) + 4;
											   
					                            // Right-aligns the plate with a 4 px margin.
					                            // Example: a 40 px name on a 240-wide panel gives
					                            // namePlateW 44 and nameX 192.
					                            int nameX = width - namePlateW - 4;
				                                g.setClip(x + nameX, y + gapE, namePlateW + 2, 25);
											    g.setColor(0xC0F2E);
											    g.fillRect(x + nameX, y + gapE, namePlateW, gapD);
											    g.setColor(0xFFFFFF);
				                                g.drawRect(x + nameX, y + gapE, namePlateW, gapD);
				                                g.setClip(0, 0, 240, 320);
										   
					                            g.drawString(keyString, x + nameX + 2, y + gapE + 2, 0);
                            
							                   }
											
							                    if (indexC != -1) 
							                    {
                                                      g.setClip(0, 0, 240, 320);
							                            Image readyImage2 = loadImage(imageIds[indexC]);
												   
							                		   g.drawImage(readyImage2, x + 0, y + gapC, 0);

                                                }
						              }	
					
						              // The backdrop is drawn after the portrait, so it covers any
						              // part of the portrait that reaches below gapB.
						              g.drawImage(background, x + 0, y + gapB, 0);
										   
						                      g.setColor(0xFFFFFF);
						                      g.drawRect(x + 0, x + gapB, y + (239), gapA);
						  							                
						                      g.setColor(0xFFFFFF);
						                      // Slots before lineIndex show their full line, the
						                      // slot at lineIndex shows the typed part, and later
						                      // slots stay empty. The keyNames.length check guards
						                      // the short last page.
						                      for (int i = 0; i < 3; i++) 
						                       {
							                          int absLineIndex = indexA * 3 + i;
							                          if (lineIndex == i) 
				                                       {
													   g.drawString(lineBuffer.toString(), x + 0 + 2, y + gapB + lineHeight * i + 2, 0);
												   } else if (i < lineIndex && absLineIndex < keyNames.length) {
			                                        g.drawString(keyNames[absLineIndex], x + 0 + 2, y + gapB + lineHeight * i + 2, 0);
                                                   }
					                              }

				                          g.setColor(saved);
						                }

                                };

		// setFocus hands key input to the new panel, which sits above whatever was focused before.
		game.addComponent(panelText);
		game.setFocus(panelText, false, false);

		
	     }
	     /**
	      * Shows each string of texts in turn as a fading, vertically centred page on black. Two
	      * blocks cross-fade: linesA brightens while linesB dims, then they swap. The static
	      * paused flag is set for the panel's lifetime. When the last page finishes, the panel can
	      * unload the actor's images before notifying nextTarget.
	      */
	     public static void showCredits(final GameCanvas game, final String[] texts, final Actor actor, final int imgId, final boolean unloadImage, final Object nextTarget, final String callbackTag) 
	     {
	    	 // Nothing here sets paused back to false; other code must do that.
	    	 paused = true;

	    	 Panel panel;
	    	 
		    panel = new Panel(game, callbackTag, 0,0, 240, 320) {

                     private final boolean unloadSprites = unloadImage;
                     private final Object callback = nextTarget;
                     private final String key = callbackTag;
                     private final int textIndex = imgId;
									public boolean finished;
									public int sIndex;
									public boolean closing;
									public boolean showBackground;
									public int brightB;
									public int deltaB;
									public String[] linesA;
									public String[] linesB;
									public int brightA;
									public int deltaA;
								{
						                // A starts bright and rising, B dim and falling. The first
						                // frames give A 218, 226, 234, 242 and B 32, 24, 16, 8, so
						                // both turn on the same frame.
						                brightA = 210;
						                brightB = 40;
						                deltaB = -8;
						                deltaA = 8;
						                sIndex = -1;
						                // active indexes the text in block A and starts at 0 (set
						                // after construction). sIndex indexes block B and starts
						                // at -1, meaning no text yet.
						                linesA = wrapText(texts[active], smallFont2, 238, '^');
						                linesB = new String[0];
			                        }
                
									public final void onSelect()
						
									{
										// Keys are ignored unless this panel is the topmost
										// component, so a dialogue opened above it takes the
										// input.
										if(getInstance().topComponent() != this)
										{
										 return;
										}
										 // Keys 16 and 64 clear closing, which restarts the fade
										 // after a pause; key 48 ends the credits at once.
										 if (isPressed(16)) 
									 	{
									            closing = false;
				
								        }else if (isPressed(48)) 
									 	{
				
								     		updateKeys();
									         finishCredits();
			
						
								        }else if (isPressed(64))
								           {
									            updateKeys();
							                	closing = false;
					                 }
							
				  }
				  // Sets finished, which freezes the fade and hides the text. Only when
				  // unloadSprites is set does it close the panel and null every fxImages entry
				  // used by the actor's sprite set; that path needs a non-null actor.
				  private void finishCredits()
			      {
									         finished = true;
							                  if (unloadSprites) 
							                   {
							                		close();
							                		
							                		SpriteSet set = spriteSets[actor.type];	
			                        		
							                		// Each imageRefs entry is an index into fxImages.
							                		for (int i = 0; i < set.imageRefs.length; i++) 
							                		{	
							                			int imageId = set.imageRefs[i];
							                			fxImages[imageId] = null;
							                		}
							                     }
						                          if (callback != null) 
						                          {
						
									                    // An Actor callback returns straight after
									                    // advancing; any other callback is treated as a
									                    // Panel and receives the current active index.
									                    if (callback instanceof Actor) {
			                        
									                        ((Actor) callback).advanceSequence();
				                                            return;
				                                        }
				                                        ((Panel) callback).onMessage(key, active);
						                         }
			     }
			                        
								public final void paintContent(Graphics g) 
								{

						             int saved = g.getColor();
									 // Each block is centred on its own. Example: height 320, four
									 // lines and a lineHeight of 16 give a start of (320 - 64) >>
									 // 1 = 128.
									 int blockLinesA = lineHeight * linesA.length;
                          int blockLinesB = lineHeight * linesB.length;
                          
	
										int startYBlockA = (height - blockLinesA) >> 1;
                          int startYBlockB = (height - blockLinesB) >> 1;//每页文字始终保持垂直居中
								
		                  
						           g.setColor(0x0);
						  
							      // Clears the whole screen to black at absolute coordinates,
							      // regardless of the panel's position.
							      g.fillRect(0, 0, 240, 320);
							      
							      if (actor != null) 
							      {
                                         
							        // The backdrop actor appears once block B shows text number
							        // imgId. If imgId is texts.length or more, it appears only
							        // after the credits finish. An imgId of -1 never shows it, and
							        // once shown it stays on.
							        if (textIndex >= texts.length) {
					                    if (finished &&  textIndex != -1) {
			                        		showBackground = true;
			                        	}
					                    
					                } else {
			                    	    if (textIndex != -1 && textIndex == sIndex) {
					                    showBackground = true;
				                         }
			                        }
								                   
				
				                   if (showBackground) 
			                      {
							                        actor.refreshFrame();
						                            actor.drawAt(g, x + 120, y + 160, false, false);
							
							                }
							               }       

                         if (texts != null)
                         {
						         if(!finished) 
						          {
		                             			  
							 // The dimmer block is drawn first, so the brighter one is painted
							 // over it where they overlap.
							 if (brightA < brightB) 
							 {
				
				                         g.setColor(brightA, brightA, brightA);
				                         for (int i = 0; i < linesA.length; i++) 
                                         {
			                                 g.drawString(linesA[i], x + width / 2, y + startYBlockA + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
					                     }
						               
						
						                 g.setColor(brightB, brightB, brightB);
						                 for (int i = 0; i < linesB.length; i++)
						                  {
			         			              g.drawString(linesB[i], x + width / 2, y + startYBlockB + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
								          }
							    
							      }
							 else
							  {
				                         g.setColor(brightB, brightB, brightB);
			                                for (int i = 0; i < linesB.length; i++) 
				                                {
				                                    g.drawString(linesB[i], x + width / 2, y + startYBlockB + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
					                            }
							      
					             g.setColor(brightA, brightA, brightA);
						                    for (int i = 0; i < linesA.length; i++)
						                    {
				                                g.drawString(linesA[i], x + width / 2, y + startYBlockA + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
					                            }
							               
							 }	

				        	                    // A pause (closing) or the end (finished) freezes
				        	                    // both brightness values.
				        	                    if (!(closing || finished)) 
						                         {
						                                 brightA += deltaA;
						                                 brightB += deltaB;
						
						
					                                     // A value turns back on reaching 240 or falling to
					                                     // the step size or below. deltaB's size is used for
					                                     // both tests; both steps start at 8.
					                                     if (brightA <= absValue(deltaB) || brightA >= 240) {
		                                                          deltaA = -deltaA;
							                                  }
						
			                                              if (brightB <= absValue(deltaB) || brightB >= 240) {
					                                              deltaB = -deltaB;
					                                           }
						
						                                   // At A's peak, B is nearly dark, so the next text is
						                                   // loaded into B without a visible jump. The fade
						                                   // then pauses for a key press, except while active
						                                   // is still 0.
						                                   if (brightA >= 240) {
							
			                                                    if (sIndex < texts.length - 1) {
							                                      sIndex++;
						                                       	linesB = wrapText(texts[sIndex], smallFont2, 238,'^');
				                                                   }
					
				                                            if (active != 0) 
							                                 {
			                                                 closing = true;
							                                }
				
							                               }else if (brightA <= absValue(deltaB)) {
							
				                                                     // When A fades out, it moves to the next text. Once
				                                                     // active reaches the last index, the credits finish.
				                                                     if (active < texts.length - 1) {
							                                        active++;
				                                                    linesA = wrapText(texts[active], smallFont2, 238, '^');
				                                                  }	
				                                                   // For a single-entry texts array, this is true on
				                                                   // the first time A fades out.
				                                                   if (active + 1 >= texts.length) 
				                                                       {
			                                                                 finishCredits();
						                                                }
						                                   }
						
			                                               // At B's peak, A is loaded with the next text and
			                                               // the fade pauses.
			                                               if (brightB >= 240) {
								
						                                       if (active < texts.length - 1) {
							                                   active++;
								
					                                           linesA = wrapText(texts[active], smallFont2, 238, '^');
			                                                }
												
			                                                  if (active != 0) 
						                                      {
			                                                      closing = true;
						                                        }
						                              }else if (brightB <= absValue(deltaB)) {
									                   // When B fades out, it loads the next text as well,
									                   // so both blocks step through the same list.
									                   if (sIndex < texts.length - 1) {
								                            sIndex++;
			                                                linesB = wrapText(texts[sIndex], smallFont2, 238, '^');
							                               }
						                            }
			                                    }
                          }
				    }
					g.setColor(saved);
					// While paused, a close button is drawn on top of the page.
					if(closing)
					{
					  drawCloseButton(g);
					}
			   } 
			
	     };

		      // Set after construction: the initializer already read texts[active], which at that
		      // point is the field's default of 0.
		      panel.active = 0;
		      game.addComponent(panel);
		      game.setFocus(panel, false, true);
		
	}
  	     /**
  	      * Shows a centred box sized from cursor sprite frame 8 (single-line) or frame 20
  	      * (unloadImage, multi-line body). mode 0 accepts key 48 as yes (1) and key 64 as no (0);
  	      * mode 1 accepts only key 48 and mode 2 only key 64. The answer goes to nextTarget. For
  	      * the "newGame" tag, a yes also resets the save tables and enters the first scene.
  	      */
  	     public static void showConfirmDialog(final GameCanvas game, final String heading, final String body, 
				final int imgId, final int mode, final boolean unloadImage, final Object nextTarget, final String callbackTag)
			{

                // Calling getFrameX first loads sprite set 15 and creates cursorSprite, which
                // getFrameY then reuses.
                int boxW = getFrameX(8);
                int boxH = getFrameY(8);
               
                if (unloadImage) 
                { 
                      boxW = getFrameX(20);
                      boxH = getFrameY(20);

                }

				final int boxWidth = boxW;
										final int boxHeight = boxH;

                Panel panel;	
			   // Centres the box. Example: a box width of 200 gives x = (240 - 200) >> 1 = 20.
			   panel = new Panel(game, callbackTag, (240 - boxWidth) >> 1, (320 - boxHeight) >> 1, 240,320) {

		             private final int boxW = boxWidth;
										private final Object target = nextTarget;
										private final int animSlot = imgId;
										private final String tag = callbackTag;
										private final boolean multiline = unloadImage;
											private final int boxH = boxHeight;
									public int scrollX;

								{
					            // The marquee for a single-line body starts half a box to the
					            // right of centre.
					            scrollX = boxW / 2; // scroll offset for single-line text
								}

									// Messages sent back to this panel are ignored.
									public final void onMessage(String messageTag, short value) {}
							
									public final void onSelect() 
		          {
					            int action = 0;
							 
					             // action becomes 1 only when a key valid for the current mode is
					             // pressed; any other key leaves the dialog open.
					             if (mode == 0)
							             {
									if (isPressed(48)) 
									{
			                                updateKeys();
							                    active = 1;
                                                action = 1;
						                           }else if (isPressed(64)) {
							                    updateKeys();
							                 active = 0;
					                           action = 1;
                                  }
								}else if (mode == 1)
									              {
											if (isPressed(48)) 
										         {
								                  updateKeys();
			    	                                   active = 1;
			                                             action = 1;
								                  }
				
								          }else if (mode == 2)
									         {
							                       if (isPressed(64)) {
								                updateKeys();
								                  active = 0;
								                   action = 1;
								               }
								          }
				
								         // The panel closes before the callback runs, so a
								         // callback may open a new panel on top.
								         if (action != 0) 
								          {
								 
						                     close();
                                             if (target != null) {
									               if (target instanceof Actor) {
										              // The answer is written into animStartA before
										              // advanceSequence, so the next sequence step can
										              // read it; -1 skips the write.
										              if (animSlot != -1) {
										                   animStartA[animSlot] = active;
                                                     }
											   
										              ((Actor) target).advanceSequence();
									                }else 
									              {
									                 ((Panel) target).onMessage(tag, active);
										                }
			                                   }
							                           		
                     // This runs after the target was notified: both save slots are wiped, their
                     // start times are set to now, and scene 10 is entered at 7.
                     if (active == 1 && tag != null && tag.equals("newGame")) {//确认开始新游戏
														GameCanvas theGame = getInstance();
														theGame.inBattle =true;
														
														itemTitles = new String[2];
														saveLevels = new short[2];
														itemTimes = new long[2];
														saveExists = new boolean[2];
														
														deleteProgress(0);
														deleteProgress(1);
														startTimes[0] = startTimes[1] = System.currentTimeMillis();

			                                            getInstance().enterScene(10, 7, (Object[]) null);
								            }
								          }
							  }
				
							     public final void paintContent(Graphics g) 
									        {
									        	 // The frame sprite's action number matches the frame
									        	 // used for the box size: 20 for multi-line, 8
									        	 // otherwise.
									        	 if(multiline)
									        	 {
									        		 frame.applyAction(20, false);
									        	 }else
									        	 {
									        		 frame.applyAction(8, false);
									        	 }
                                                 int saved = g.getColor();

								                 frame.refreshFrame();
					  
									            frame.drawAt(g, x + 0, y + 0, false, false);
												         g.setColor(0xFFFFFF);
									                     drawText(g, heading, x + boxW / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
									                     int enterY = 30;
													
									                     if (multiline) 
									                     {
									                      // Multi-line bodies are wrapped 4 px inside each
									                      // edge and drawn downward from 30 px below the top.
									                      String[] textLines = wrapText(body, smallFont2, boxW - 8, '^');
										                  for (int i = 0; i < textLines.length; i++) 
                                                        {
											            g.drawString(textLines[i], x + boxW / 2, y + enterY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
									                    }
									
						 				} else if (smallFont2.stringWidth(body) > (boxW - screenWidth)) 
						 				{
						 					// A single-line body wider than boxW - screenWidth
						 					// scrolls left by 3 px per frame inside a clip. Once
						 					// it has fully passed the left edge, it restarts at
						 					// boxW.
						 					g.setClip(x + 4, y + enterY, boxW - 4, boxH);
									                    		g.drawString(body, x + scrollX + boxW / 2, y + enterY, Graphics.TOP | Graphics.HCENTER);
														 g.setClip(0, 0, 240, 320);
									                        scrollX -= 3;
									                        if (scrollX + smallFont2.stringWidth(body) < 0)
									                         {
									                            scrollX = boxW;
									                                    }
									                        } else
										                       {
						                            g.drawString(body, x + boxW / 2, y + enterY, Graphics.TOP | Graphics.HCENTER);
								                         }
						 				// The soft-key hints shown match the keys onSelect accepts
						 				// for this mode.
						 				if(mode == 0){
						 					super.drawConfirmKey(g);
						 					super.drawCancelKey(g);
						 				}else if(mode == 1){
						 					super.drawConfirmKey(g);
						 				}else if(mode == 2){
						 					super.drawCancelKey(g);
						 				}
						 				g.setColor(saved);
        	
				 }

      };

			   game.addComponent(panel);
		       game.setFocus(panel, false, true);
			
	}

  
	/**
	 * Spawns an arrow actor near the player for the required key and shows a scrolling text strip.
	 * It waits for key 1 << style, plays the player's response for a few frames, then calls
	 * advanceCommand on nextTarget, which must be an Actor.
	 */
	public static void showCursorPrompt(final GameCanvas game,final String text, final int position, final int style, final Object nextTarget, final String callbackTag) {

	   // Clears any earlier input, so a key already held when the prompt opens does not count.
	   updateKeys();
			final Actor actor = new Actor().spawn(-1, 18, 0, 0);
			// Example: style 2 gives mask 4, so the arrow uses action 0 and sits 40 px above the
			// player; masks 8, 1 and 2 go 20 below, 40 left and 40 right.
			final int keyMask = 1 << style;
			// The other masks keep the arrow on the player and only choose its action; a mask
			// outside the listed ones leaves the fresh actor unplaced.
			if(keyMask == 4)
			{
				 actor.applyAction(0, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY - 40;
                      actor.baseY = actor.posY;
			}else if(keyMask == 8)
			{
				 actor.applyAction(3, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY + 20;
                      actor.baseY = actor.posY;
			}else if(keyMask == 1)
			{
              actor.applyAction(1, true);
                       actor.posX = Actor.player.posX - 40;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 2)
			{
				 actor.applyAction(2, true);
				 actor.posX = Actor.player.posX + 40;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 16)
			{
				 actor.applyAction(6, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 128)
			{
				 actor.applyAction(4, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 256)
			{
				 actor.applyAction(5, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 512)
			{
				 actor.applyAction(7, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 1024)
			{
				 actor.applyAction(8, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 2048)
			{
				 actor.applyAction(9, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 4096)
			{
				 actor.applyAction(10, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 8192)
			{
				 actor.applyAction(11, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}
			
			
	        // frames counts calls since the right key was pressed, pressedKey holds that key's
	        // mask, and done marks that the prompt may end.
	        Panel panel;
			panel = new Panel(game, callbackTag, 0, 0, 240, 320) {

                    private final int keyBit = style;
                    private final Object target = nextTarget;
                    private final Actor cursor = actor;
									public int frames;
									public int pressedKey;
									public boolean done;
			                {
									frames = 0;
									pressedKey = 0;
							 }

                   // After the right key is pressed, the prompt closes on the first call past 8
                   // counted frames that finds done set. done is set when the key is released or
                   // after 12 frames. A quick tap therefore closes at frame 9, and a held key at
                   // frame 13.
                   public final void onSelect() {
							    // Only the first press counts; a repeat while pressedKey is set
							    // falls through to anyKeyPressed.
							    if (isPressed(1 << keyBit) && pressedKey == 0) {
								      frames = 0;														 	
                        pressedKey = 1 << keyBit;
					               } else if (anyKeyPressed()) {
					                    updateKeys();
									      done = true;
					               }

                           // updateBehavior gets true for the first 7 counted frames and false
                           // afterwards.
                           if (pressedKey != 0) {
								           frames++;
                          Actor.player.updateBehavior(frames < 8);
                                 }
					
				                if (isReleased(pressedKey) || frames > 12) {
                                      done = true;
					            }
	
				              // A wrong key sets done while frames is still 0, so it cannot close
				              // the prompt alone.
				              if (done && frames > 8) {
					                  // The player is put back into state 0 before the command
					                  // chain moves on.
					                  Actor.player.changeState((byte) 0);
					                       pressedKey = 0;
			                           done = false;
						               frames = 0;
  			                  close();
						          ((Actor) target).advanceCommand();
			               }

		     }
	
				    // Draws a black strip two lines high, the scrolling text and the arrow, then
				    // moves the scroll on by 3 px.
				    public final void paintContent(Graphics g) {

				                int saved = g.getColor();

				                int boxHeight = lineHeight * 2;
				    
				                int boxY = 80;
						// Position 0 puts the strip 80 px from the top, 1 centres it, and 2 puts
						// it 80 px above the bottom. With a lineHeight of 16 these are 80, 144 and
						// 208.
						if( position == 1)
						{
							boxY = (320 - boxHeight) >> 1;
						}else if(position == 2)
						{
							boxY = 320 - boxHeight - 80;
						}
            
		           			      g.setColor(0);
		          			      g.fillRect(x + 0, y + boxY, 240, lineHeight * 2);
		          			      g.setColor(0xFFFFFF);
		          			      g.drawRect(x - 1, y + boxY, 240 + 1, lineHeight * 2);
					              // active is the text's x offset; it starts at 240 so the text
					              // enters from the right.
					              g.drawString(text, x + active , y + boxY + ((lineHeight * 2 - lineHeight) >> 1), 0);
					
                          cursor.refreshFrame();
               
			              // The arrow's world position is turned into screen space by subtracting
			              // the camera offset; baseY is used as its vertical position.
			              cursor.drawAt(g, x + cursor.posX - (getInstance().camX), y + cursor.baseY - (getInstance().camY), false, false);
			    
				    	  g.setColor(saved);
							
							active -= 3;
							// Once the whole measured text has passed the left edge, it restarts
							// at the right.
							if (active + measureText(text) < 0) {
                                active = 240;
			     }
			
		     }
		   };
		   // Set after construction so that the initial scroll offset is the screen width.
		   panel.active = 240;
		   game.addComponent(panel);
		   game.setFocus(panel, false, true);
	
	} 
	
    // Speaker name shown above the dialogue box.
    public static String keyString;
    // Wrapped lines of the current dialogue.
    public static String[] keyNames;
      /**
       * Current page (0-based) of the paged dialogue; slot i of this page is keyNames[indexA * 3 +
       * i].
       */
      public static int indexA;
      /**
       * Number of wrapped dialogue lines; zero after a dialogue closes.
       */
      public static int indexB;
      /**
       * Index into imageIds of the dialogue portrait, or -1 when there is none.
       */
      public static int indexC;
      /**
       * Height of the dialogue text box, used for its backdrop image and outline.
       */
      public static final int gapA;
		   /**
		    * Top of the dialogue text box; line slots are drawn lineHeight apart below it.
		    */
		   public static final int gapB;
		   /**
		    * Top of the dialogue portrait.
		    */
		   public static final int gapC;
		   /**
		    * Height of the speaker name plate.
		    */
		   public static final int gapD;
		   /**
		    * Top of the speaker name plate.
		    */
		   public static final int gapE;
		      /**
		       * Portrait image ids; indexC selects one, and a null array turns portraits off in
		       * showPagedText.
		       */
		      public static final int[] imageIds;
		   public static boolean paused;
}
