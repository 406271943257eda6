/*
 * Lays out and draws ScrollMenu items as a MenuDelegate, using five bitmap fonts and, when they
 * are loaded, the tile images in Assets.guiImages. The size queries (item height and width,
 * paddings, page step) give the menu its layout. paintMenu draws each item by kind inside a clip,
 * animates arrow icons around the selected row and draws the title bar last. update, onShow and
 * isFinished drive a slide offset in menu.extraOffset running up to 500, which paintMenu turns
 * into a downward shift. Clip rectangles are saved in shared static fields and restored by paired
 * calls, so those pairs must not nest.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer implements MenuDelegate {
	/**
	 * When true, drawBox fills its interior with AppCanvas.bgColor before drawing the frame.
	 */
	public static boolean highlight = false;

	private BitmapFont normalFont = null;
	private BitmapFont selectedFont = null;
	private BitmapFont disabledFont = null;
	private BitmapFont valueFont = null;
	private BitmapFont titleFont = null;

	/**
	 * Height of guiImages[9], the image drawn at the left of each plain row; it stays 0 when the
	 * images are not loaded.
	 */
	private int rowHeight;
	/**
	 * One fifth of the row height, added under every item, for example 6 for rows 30 pixels high.
	 */
	private int rowGap;

	public static boolean showTitle = true;
	
	/**
	 * Touches at or below this y count as footer taps in getPointerStep; it is only computed when
	 * the GUI images are loaded.
	 */
	public static int footerTop;
	
	/**
	 * Single save slot shared by switchClip, switchClipRow and drawBox; a second save overwrites
	 * the first, so only one saved clip can be pending at a time.
	 */
	private static int clip_x = 0;
	private static int clip_y = 0;
	private static int clip_w = 1;
	private static int clip_h = 1;
	
	/**
	 * bScroll is raised when the selection moves to another index, nArrow is the current frame in
	 * Assets.menuIcons, and bDir tells whether frames step up or down.
	 */
	private boolean bScroll;
	private int nArrow;
	private boolean bDir;

	/**
	 * Index that was last drawn as selected, used to notice when the selection changes.
	 */
	private int currItem;


	public MenuRenderer( BitmapFont normalFont, BitmapFont selectedFont, BitmapFont disabledFont, BitmapFont valueFont, BitmapFont titleFont ) {
		this.normalFont = normalFont;
		this.selectedFont = selectedFont;
		this.disabledFont = disabledFont;
		this.valueFont = valueFont;
		this.titleFont = titleFont;

		bScroll = false;
		nArrow = 0;
		bDir = true;

		if ( Assets.guiImages != null ) {
			rowHeight = Assets.guiImages[ 9 ].getHeight();
			rowGap = rowHeight / 5;
			footerTop = AppCanvas.screenHeight - Assets.guiImages[ 25 ].getHeight() / 2 - Assets.guiImages[ 1 ].getHeight() / 2;
		}
	}

	/**
	 * Width of the two row images plus 8 pixels of spacing, or a fixed 150 when the images are not
	 * loaded.
	 */
	public static int iconAreaWidth() {
		return Assets.guiImages != null ? ( Assets.guiImages[ 9 ].getWidth() + Assets.guiImages[ 10 ].getWidth() + 8 ) : 150;
	}

	/**
	 * Worked example with rowHeight 30 and rowGap 6: a plain item is 31 + 6 = 37 pixels. A choice
	 * without value images is 62 + 6 = 68, and with a 20-pixel value image it is 62 + 20 + 4 + 6 =
	 * 92. For image items, index serves as extra space above the picture.
	 */
	public final int getItemHeight( MenuItem item ) {
		int height = rowHeight + 1;

		// select and autoselect items get an option row
		if ( item.kind == MenuItem.TYPE_CHOICE || item.kind == MenuItem.TYPE_TEXTFIELD ) {
			height = ( rowHeight << 1 ) + 2;
			if ( item.values != null ) {
				height += ( ( Image ) item.values[ item.index ] ).getHeight();
				height += 4; // gap over options
			}
		}
		else if ( item.kind == MenuItem.TYPE_LABEL ) { // view-only text lines
			height = normalFont.lineHeight * item.options.length;
		} else if ( item.kind == MenuItem.TYPE_IMAGE ) { // bitmap
			height = item.index + item.image.getHeight();
		} else if ( item.kind == MenuItem.TYPE_SEPARATOR ) { // space
			height = normalFont.lineHeight / 3;
		}

		height += rowGap;
		return height;
	}

	/**
	 * Takes the widest of the text, the value images and, for choices, the option strings. It then
	 * adds the item image's width plus 4, and finally 8 pixels of margin.
	 */
	public final int getItemWidth( MenuItem item ) {
		int width = normalFont.stringWidth( item.text );
		if ( item.values != null ) {
			for ( int i = 0; i < item.values.length; ++i ) {
				width = Math.max( ( ( Image ) item.values[ i ] ).getWidth(), width );
			}
		}
		if ( item.image != null ) {
			width += item.image.getWidth() + 4;
		}
		
		if ( item.kind == MenuItem.TYPE_CHOICE ) {
			for ( int i = 0; i < item.options.length; ++i ) {
				width = Math.max( normalFont.stringWidth( item.options[ i ] ), width );
			}
		}

		width += 8;
		return width;
	}

	public final int getPageStep() {
		return normalFont.lineHeight;
	}

	/**
	 * Text views get 8 pixels of padding on the left, right and top and 4 at the bottom; other
	 * menus get 4, 4, 4 and 2.
	 */
	public final int getLeftPadding( ScrollMenu menu ) {
		return menu.textView ? 8 : 4;
	}

	public final int getRightPadding( ScrollMenu menu ) {
		return menu.textView ? 8 : 4;
	}

	public final int getTopPadding( ScrollMenu menu ) {
		return menu.textView ? 8 : 4;
	}

	public final int getBottomPadding( ScrollMenu menu ) {
		return menu.textView ? 4 : 2;
	}

	/**
	 * The minimum width the title needs, or 0 when the menu has no title.
	 */
	public final int getBaseWidth( ScrollMenu menu ) {
		return menu.title != null ? titleFont.stringWidth( menu.title ) : 0;
	}

	public final void paintMenu( Graphics g, ScrollMenu menu ) {
		final int X = menu.posX;
		final int Y = menu.posY;
		final int WIDTH = menu.width;
		final int TWIDTH = menu.width - getLeftPadding( menu ) - getRightPadding( menu );

		// slide offset of the menu
		int y = Y + ( menu.extraOffset * ( AppCanvas.screenHeight - menu.posY ) / 500 );

		if ( menu.textView ) {
			drawBox( g, X, y + getTopPadding( menu ) - 2, WIDTH, menu.visibleHeight + 4 );
		}

		// Limits item drawing to the padded content area, so rows scrolled outside visibleHeight
		// are cut off.
		g.setClip(
			X + getLeftPadding( menu ),
			y + getTopPadding( menu ),
			menu.width - getLeftPadding( menu ) - getRightPadding( menu ),
			menu.visibleHeight );


		final int itemCount = menu.getItemCount();

		// yy is never advanced; each row is placed at yy plus its own item.offset, which is taken
		// as the item's y inside the scrolled content.
		int yy = y + getTopPadding( menu ) - menu.scrollOffset;

		MenuItem item;
		int ystr;

		for ( int i = 0; i < itemCount; ++i ) {
			item = menu.getItem( i );

			// don't paint spaces
			if ( item.kind == MenuItem.TYPE_SEPARATOR )
				continue;

			int xx = X + getLeftPadding( menu );
			ystr = yy + item.offset;

			// Vertical offset that centers one text line in a row, for example (30 - 14) / 2 = 8.
			final int fy = ( rowHeight - normalFont.lineHeight ) / 2;
			final int centerX = X + WIDTH / 2;
			boolean bSelected = false;

			BitmapFont font;

			// pick font by selection and enabled state
			if ( i == menu.getSelectedIndex() ) {
				// A change of selection raises bScroll, which reverses the arrow animation once
				// when the new selected row is drawn.
				if (currItem != i) {
					currItem = i;
					bScroll = true;
				}
				font = item.enabled ? selectedFont : disabledFont;
				bSelected = true;
			} else {
				font = item.enabled ? normalFont : disabledFont;
			}

			if ( item.kind == MenuItem.TYPE_LABEL ) { // view-only text lines
				BitmapFont font2 = valueFont;
				int textX = ( menu.textAlign == Graphics.LEFT ) ? xx
					: ( X + ( WIDTH >> 1 ) );
				// Draws only the lines whose top lies between one line above the content area and
				// its bottom. In menus that are not text views, lines after the first are indented
				// by 10 pixels.
				for ( int j = 0; j < item.options.length; ++j, ystr += font2.lineHeight ) {
					if ( ystr >= ( y + getTopPadding( menu ) - font2.lineHeight ) 
							&& ystr < ( y + getTopPadding( menu ) + menu.visibleHeight ) ) {
						font2.drawString( g, item.options[ j ]
							, ( !menu.textView && j > 0 ) ? textX + 10 : textX
							, ystr, Graphics.TOP | menu.textAlign );
					}
				}
			} else if ( item.kind == MenuItem.TYPE_COLUMNS ) { // three-column row
				// index 1 marks a highlighted row with a yellow band. The columns start at the
				// left edge and at a quarter of the text width, and the third is right-aligned at
				// the text area's right edge.
				if ( item.index == 1 ) {
					g.setColor( 0xffff00 );
					g.fillRect( xx, ystr, menu.width, normalFont.lineHeight );
				}
				font.drawString( g, item.options[ 0 ], xx, ystr, Graphics.TOP | Graphics.LEFT );
				font.drawString( g, item.options[ 1 ], xx + ( TWIDTH / 4 ), ystr, Graphics.TOP | Graphics.LEFT );
				font.drawString( g, item.options[ 2 ], xx + ( TWIDTH ), ystr, Graphics.TOP | Graphics.RIGHT );
			} else if ( item.kind == MenuItem.TYPE_IMAGE ) { // bitmap
				g.drawImage( item.image
					, (menu.textAlign == Graphics.LEFT) ? xx : (menu.posX + ( menu.width >> 1 ))
					, ystr
					, Graphics.TOP | menu.textAlign );
			} else if ( item.kind == 6 ) { // text input with blinking cursor
				normalFont.drawString( g, KeyInput.getInputText(), xx, ystr, Graphics.TOP | Graphics.LEFT );
				xx += normalFont.stringWidth( KeyInput.getInputText() );
				if ( KeyInput.getPendingText() != null ) {
					normalFont.drawString( g, KeyInput.getPendingText(), xx, ystr, Graphics.TOP | Graphics.LEFT );
				}
				// The cursor shows while elapsedTime mod 512 is below 255. For example, 700 gives
				// 188 (shown) and 900 gives 388 (hidden).
				if ( ScrollMenu.elapsedTime % 512 < 255 ) {
					normalFont.drawString( g, "_", xx, ystr, Graphics.TOP | Graphics.LEFT );
				}
			} else {

				// row background: images if loaded, otherwise drawn by hand
				int width = menu.width - getLeftPadding( menu ) - getRightPadding( menu ) - 1;
				
				// Without images, rows are 16-pixel frames whose fill colour depends on selection,
				// with a few edge pixels drawn in a lighter grey.
				if ( Assets.guiImages == null ) {
					g.setColor( 0x505050 );
					g.drawRect( xx, ystr, width, 16 );
							
                    g.setColor( 0xb0b0b0 );
                    
                    g.drawLine( xx + 1, ystr, xx + 1, ystr );
                    g.drawLine( xx + 1, ystr + 16, xx + 1, ystr + 16 );
                    
                    // left side
                    g.drawLine( xx, ystr + 1, xx, ystr + 1 );
                    
                    // right side
                    g.drawLine( xx + width, ystr + 1, xx + width, ystr + 1 );
                                    
                    if(bSelected){
                            g.setColor( 0x70b0 );
                    }else{
                            g.setColor( 0x3070 );
                    }
                    
					g.fillRect( xx + 1, ystr + 1, width - 1, 15);
				} else {

					g.drawImage( Assets.guiImages[ 9 ], xx, ystr, Graphics.TOP | Graphics.LEFT );
					g.drawImage( Assets.guiImages[ 10 ], xx + Assets.guiImages[ 9 ].getWidth(), ystr, Graphics.TOP | Graphics.LEFT );
					if ( bSelected ) {
						
						// animated arrows at both sides of the selected row
						int arrowY = ystr + ( rowHeight - Assets.menuIcons[ 0 ].getHeight() ) / 2;
						
						// Moves one frame per paint toward the last or the first icon and then
						// holds there. With 4 icons the frames run 0, 1, 2, 3 and stay at 3 until
						// a selection change reverses them to 2, 1, 0.
						if ( bDir ) {
							if ( nArrow < Assets.menuIcons.length - 1 ) {
								++nArrow;
							}
						} else {
							if ( nArrow > 0 ) {
								--nArrow;
							}
						}
						
						if (bScroll)
						{
							bScroll = false;
							
							if (bDir) {
								bDir = false;
							} else {
									bDir = true;
							}
						}
						
						
						// The arrows sit outside the padded row, so the clip is widened to the
						// full screen and restored after the two drawImage calls.
						switchClip( g, true );
						
						int lRight = xx + width;
						// The left arrow is anchored at its right edge on xx, which is held
						// between 1 and the screen width.
						xx = Math.max( 1, xx );
						xx = Math.min( AppCanvas.screenWidth, xx );
						g.drawImage( Assets.menuIcons[ nArrow ], xx, arrowY, Graphics.TOP | Graphics.RIGHT );
						g.drawImage( Assets.menuIcons[ nArrow ], lRight, arrowY, Graphics.TOP | Graphics.LEFT );
						
						switchClip( g, false );
						
						
					}
				}

				// center menu string
				if ( item.image == null ) {
					int left = centerX - font.stringWidth( item.text ) / 2;
					
					font.drawString( g, item.text, left, ystr + fy, Graphics.TOP | Graphics.LEFT );
					
				} else {

					// The item image's right edge sits a quarter of its own width inside the
					// menu's right edge, 5 pixels above the row top.
					g.drawImage( item.image, menu.posX + menu.width - item.image.getWidth() / 4, ystr - 5,
							Graphics.TOP | Graphics.RIGHT );

					// center menu string
					int left = centerX - font.stringWidth( item.text ) / 2;
											
					font.drawString( g, item.text, left, ystr + fy, Graphics.TOP | Graphics.LEFT );
				}

				if ( item.kind == MenuItem.TYPE_CHOICE || item.kind == MenuItem.TYPE_TEXTFIELD ) {
					// Choice and text-field items get a second row below the label row for their
					// value.
					ystr = ystr + ( rowHeight + 1 );
					if ( item.values != null ) {

						/* draw option box border */
						final int optionHeight = normalFont.lineHeight + 4;
						// The box covers the text offset, one text line plus 4, the current value
						// image, 1 pixel and the height of the bottom-edge tile that drawBox uses.
						final int height = fy + optionHeight + ( ( Image ) item.values[ item.index ] ).getHeight() + 1
								+ Assets.guiImages[ 17 ].getHeight();
						drawBox( g, X + getLeftPadding( menu ), ystr, width, height );

						/* draw scroll arrows */
						if ( item.enabled && ( item.kind != MenuItem.TYPE_CHOICE || item.maxItems == -1 || item.maxItems > 1 ) ) {
							drawScrollArrows( g, menu, X, ystr + ( rowHeight - Assets.guiImages[ 4 ].getHeight() ) / 2 );
						}

						/* draw option */
						int optionY = ystr + fy + font.lineHeight + 4;
						int optionX = centerX - ( ( Image ) item.values[ item.index ] ).getWidth() / 2;
						g.drawImage( ( Image ) item.values[ item.index ], optionX, optionY, Graphics.TOP
								| Graphics.LEFT );
					} else {

						/* draw option box border */
						drawBox(
							g,
							X + getLeftPadding( menu ),
							ystr,
							menu.width - getLeftPadding( menu ) - getRightPadding( menu ) - 1,
							rowHeight );

						/* draw scroll arrows */
						if ( item.enabled && ( item.kind != MenuItem.TYPE_CHOICE || item.maxItems == -1 || item.maxItems > 1 ) ) {
							drawScrollArrows( g, menu, X, ystr + ( rowHeight - Assets.guiImages[ 4 ].getHeight() ) / 2 );
						}
					}

					// A choice shows its current option; a text field shows options[0].
					if ( item.kind == MenuItem.TYPE_CHOICE ) {
						// draw option label
						int posX = centerX - font.stringWidth( item.options[ item.index ] ) / 2;
						valueFont.drawString( g, item.options[ item.index ], posX, ystr + fy, Graphics.TOP
								| Graphics.LEFT );
					} else if ( item.kind == MenuItem.TYPE_TEXTFIELD ) {
						int posX = centerX - font.stringWidth( item.options[ 0 ] ) / 2;
						valueFont.drawString( g, item.options[ 0 ], posX, ystr + fy, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}

		// The full-screen clip is restored before the title bar so that the item clip does not cut
		// it off.
		g.setClip( 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight );
		// draw title bar
		if ( menu.title != null && showTitle ) {
			drawTopBar( g, menu.title, titleFont );
		}
		
		// These flags are only ever set to true here, never cleared.
		if ( menu.canScrollUp() ) {
			Assets.scrollUpVisible = true;
		}
		if ( menu.canScrollDown() ) {
			Assets.scrollDownVisible = true;
		}
		
	}

	/**
	 * Tiles guiImages[11] across the screen width, centers guiImages[23] over it and centers the
	 * title vertically on that image's height.
	 */
	private static void drawTopBar( final Graphics g, final String title, final BitmapFont font ) {
		final int tileWidth = Assets.guiImages[ 11 ].getWidth();
		for ( int x = 0; x < AppCanvas.screenWidth; x += tileWidth ) {
			g.drawImage( Assets.guiImages[ 11 ], x, 0, Graphics.TOP | Graphics.LEFT );
		}
		g.drawImage( Assets.guiImages[ 23 ], AppCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER );
		font.drawString( g, title, AppCanvas.centerX - font.stringWidth( title ) / 2,
				Assets.guiImages[ 23 ].getHeight() / 2 - font.lineHeight / 2, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * switchClipRow widens the clip only horizontally, so arrows placed just outside both sides of
	 * the menu show while keeping the row's vertical clip.
	 */
	private void drawScrollArrows( final Graphics graphics, final ScrollMenu menu, final int x, final int y ) {
		switchClipRow( graphics, true );
		/* draw scroll arrows */
		graphics.drawImage( Assets.guiImages[ 4 ], x, y, Graphics.TOP | Graphics.RIGHT );
		graphics.drawImage( Assets.guiImages[ 3 ], x + ( menu.width ), y, Graphics.TOP | Graphics.LEFT );
		switchClipRow( graphics, false );
	}

	public final Vector wrapText( String txt, int affectedWidth ) {
		return normalFont.wrap( txt, affectedWidth );
	}

	/**
	 * While menu.dirty is set, the offset grows by the elapsed time until isFinished reports 500.
	 * Otherwise an offset between 0 and 500 shrinks toward 0 and is clamped there. Example: from
	 * 499 at 50 per call, it reaches 0 after ten calls.
	 */
	public final void update( ScrollMenu menu, long elapsed ) {
		if ( menu.dirty ) {
			menu.extraOffset += elapsed;
		} else if ( menu.extraOffset > 0 && menu.extraOffset < 500 ) {
			menu.extraOffset -= elapsed;
			if ( menu.extraOffset < 0 ) {
				menu.extraOffset = 0;
			}
		}
	}

	public final void onShow( ScrollMenu menu ) {
		// 499 sits just below the 500 that isFinished tests, so update slides the menu back in
		// instead of treating it as finished.
		menu.extraOffset = 500 - 1;
	}

	public final boolean isFinished( ScrollMenu menu ) {
		return menu.extraOffset >= 500;
	}

	/**
	 * localX is compared with half the menu width. A tap in the left half steps the value by -1
	 * and the right half by +1; other item kinds return 0.
	 */
	public final int handleItemKey( ScrollMenu menu, MenuItem item, int localX ) {
		switch ( item.kind ) {
			case MenuItem.TYPE_CHOICE:
			case MenuItem.TYPE_TEXTFIELD:
				int right = menu.width / 2;
				if ( localX < right ) {
					return -1;
				} else if ( localX >= right ) {
					return +1;
				}
				break;
			default: {
				break;
			}
		}
		return 0;
	}

	public final int getPointerStep( ScrollMenu menu, int x, int y ) {
		final int Y = menu.posY;
		final int height = menu.height >> 1;
		final int halfWidth = menu.width / 2;
		// Touches in the footer go back on the left half and forward on the right half; in a
		// textView menu the upper and lower halves do the same.
		if ( y >= ( footerTop ) && x >= menu.posX && x <= ( menu.posX + halfWidth ) ) {
			return -1;
		} else if ( y >= ( footerTop ) && x >= ( menu.posX + halfWidth ) && x <= ( menu.posX + menu.width ) ) {
			return 1;
		} else {
			if ( menu.textView ) {
				if ( y >= Y && y < ( Y + height ) ) {
					return -1;
				} else if ( y >= ( Y + height ) && y < ( Y + menu.height ) ) {
					return +1;
				}
			}
		}
		return 0;
	}

	/**
	 * Saves the current clip in the shared fields and then clips to the full screen; the call with
	 * false restores it, so each true call needs a matching false call.
	 */
	private static void switchClip( Graphics g, boolean set ) {
		if ( set ) { // set
			clip_x = g.getClipX();
			clip_y = g.getClipY();
			clip_w = g.getClipWidth();
			clip_h = g.getClipHeight();
			g.setClip( 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight );
		} else { // reset
			g.setClip( clip_x, clip_y, clip_w, clip_h );
		}
	}
	
	/**
	 * Keeps the current clip's top and height but spans the full screen width, saving the old clip
	 * for the matching reset call.
	 */
	private static void switchClipRow( Graphics g, boolean set ) {
		if ( set ) { // set
			clip_x = g.getClipX();
			clip_y = g.getClipY();
			clip_w = g.getClipWidth();
			clip_h = g.getClipHeight();
			g.setClip( 0, g.getClipY(), AppCanvas.screenWidth, clip_h );
		} else { // reset
			g.setClip( clip_x, clip_y, clip_w, clip_h );
		}
	}

	/**
	 * Does nothing when the images are not loaded. It draws the side tiles, then the top and
	 * bottom edge tiles, each within its own clip. It then restores the caller's clip and draws
	 * the four corners over the ends. The right corners are anchored at x + width + 1, so the box
	 * spans width + 1 pixels.
	 */
	public static void drawBox( final Graphics g, final int x, final int y, final int width, final int height ) {
		if ( Assets.guiImages == null ) {
			return;
		}
		
		clip_x = g.getClipX();
		clip_y = g.getClipY();
		clip_w = g.getClipWidth();
		clip_h = g.getClipHeight();
		
		if ( highlight ) {
			// fill background
			g.setColor( AppCanvas.bgColor );
			g.fillRect(
				x + Assets.guiImages[ 18 ].getWidth() - 1,
				y + Assets.guiImages[ 14 ].getHeight() - 1,
				width - ( Assets.guiImages[ 18 ].getWidth() << 1 ) + 3,
				height - ( Assets.guiImages[ 14 ].getHeight() << 1 ) + 2 );
		}

		/* draw box ends */
		/* clip */
		final int leftHeight = Assets.guiImages[ 18 ].getHeight();
		final int rightWidth = Assets.guiImages[ 19 ].getWidth();
		final int leftRightMax = height - Assets.guiImages[ 15 ].getHeight();
		g.setClip( x, y + Assets.guiImages[ 12 ].getHeight(), width + 1, height - ( Assets.guiImages[ 12 ].getHeight() << 1 ) );
		// Side tiles repeat from below the top corner until the bottom corner's height, under a
		// clip that excludes both corner rows.
		for ( int i = Assets.guiImages[ 12 ].getHeight(); i <= leftRightMax; i += leftHeight ) {
			g.drawImage( Assets.guiImages[ 18 ], x, y + i, Graphics.LEFT | Graphics.TOP );
			g.drawImage( Assets.guiImages[ 19 ], x + width - rightWidth + 1, y + i, Graphics.LEFT | Graphics.TOP );
		}

		/* draw tile box */
		// with clip
		final int tileWidth = Assets.guiImages[ 14 ].getWidth();
		final int width2 = width - Assets.guiImages[ 16 ].getWidth();

		// This clip leaves out the corner columns, so edge tiles that run past width2 are cut off
		// before reaching the corners.
		g.setClip( x + Assets.guiImages[ 12 ].getWidth(), y, width - ( Assets.guiImages[ 13 ].getWidth() << 1 ) + 1, height );
		for ( int i = Assets.guiImages[ 12 ].getWidth(); i <= width2; i += tileWidth ) {
			g.drawImage( Assets.guiImages[ 14 ], x + i, y, Graphics.LEFT | Graphics.TOP );
		}

		// bottom edge, anchored at LEFT | BOTTOM
		final int bottomTileWidth = Assets.guiImages[ 17 ].getWidth();
		
		for ( int i = Assets.guiImages[ 12 ].getWidth(); i <= width2; i += bottomTileWidth ) {
			g.drawImage( Assets.guiImages[ 17 ], x + i, y + height, Graphics.LEFT | Graphics.BOTTOM );
		}

		/* corners */
		// reset clip
		g.setClip( clip_x, clip_y, clip_w, clip_h );
				
		// bottom corners
		g.drawImage( Assets.guiImages[ 15 ], x, y + height, Graphics.LEFT | Graphics.BOTTOM );
		g.drawImage( Assets.guiImages[ 16 ], x + width + 1, y + height, Graphics.RIGHT | Graphics.BOTTOM );

		// top corners
		g.drawImage( Assets.guiImages[ 12 ], x, y, Graphics.LEFT | Graphics.TOP );
		g.drawImage( Assets.guiImages[ 13 ], x + width + 1, y, Graphics.RIGHT | Graphics.TOP );

	}
}
