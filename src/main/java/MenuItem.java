/*
 * Holds the data of one menu entry: the static factories build an item of a fixed kind, and the
 * menu then steps a choice or text-field item through its values with moveNext and movePrevious,
 * which keep index inside the usable range. All fields except kind stay public and mutable after
 * creation.
 */
import javax.microedition.lcdui.Image;

/**
 * Represents a single item in a Menu.
 */
public final class MenuItem {

    public static final byte   TYPE_TEXT = 0;
    public static final byte   TYPE_CHOICE = 1;
    public static final byte   TYPE_TEXTFIELD = 2;
    public static final byte   TYPE_LABEL = 3;
    public static final byte   TYPE_IMAGE = 4;
    public static final byte   TYPE_COLUMNS = 5;
	
	public static final byte   TYPE_SEPARATOR = 7;
	
    /**
     * One of the TYPE_ constants; it decides which selection and navigation rules below apply to
     * the item.
     */
    public final int kind;
    public boolean  enabled = true;
    public Image image;
    public int   index;
    /**
     * Limit on how many options are cycled through; -1 means all of options are used.
     */
    public int   maxItems = -1;
    public int   offset, spacing;
    
    public String  text;
    public String []  options = null;
    public Object values[];
    
        
    /**
     * Private, so items in this class are built only through the static factories.
     */
    private MenuItem( int kind, String text ) {
        this.kind = kind;
        this.text = text;
    }
    
    
    public static MenuItem createText( String text ) {    
        final MenuItem item = new MenuItem( TYPE_TEXT, text );
        item.image = null;
      
        return item;
    }
	
    
    public static MenuItem createChoice( String text, String[] options ) {
        final MenuItem item = new MenuItem( TYPE_CHOICE, text );
        item.image = null;
        item.options = options;
        
        return item;
    }
	
	
	public static MenuItem createLabel( String text ) {
		return new MenuItem( TYPE_LABEL, text );
	}
	
    
    public static MenuItem createImage( Image image ) {
        final MenuItem item = new MenuItem( TYPE_IMAGE, null );
        item.image = image;

        return item;
    }


    public static MenuItem createIndexedImage( Image image, int index ) {
        final MenuItem item = new MenuItem( TYPE_IMAGE, null );
        item.image = image;
        item.index = index;

        return item;
    }

	
	public static MenuItem createSeparator() {
		final MenuItem item = new MenuItem( TYPE_SEPARATOR, null );
		
		return item;
	}
	
	
	/**
	 * For a text-field item this also writes the new value, 0 and maxItems into options slots 0 to
	 * 2, so options needs at least three elements there; an unchanged index leaves everything as
	 * is.
	 */
	public final void setIndex( int index ) {
		if ( index != this.index ) {
			this.index= index;
            
            if( kind == TYPE_TEXTFIELD ) {
                options[ 0 ]     = String.valueOf( index );
                options[ 1 ]  = String.valueOf( 0 );
                options[ 2 ] = String.valueOf( maxItems );
            }
		}
	}
    
    
    /**
     * Only text, label and column items can take focus; force lets a disabled item be selected
     * anyway.
     */
    protected final boolean isSelectable( boolean force ) {
        return ( ( enabled || force ) && ( kind == TYPE_TEXT || kind == TYPE_LABEL || kind == TYPE_COLUMNS ) );
    }


    protected final boolean movePrevious() {
        if( enabled ) {
            if ( kind == TYPE_CHOICE ) {
                // Stepping below zero wraps to the last usable option, e.g. 5 options with
                // maxItems 3 give a limit of 3, so index 0 steps back to 2.
                if ( --index < 0 )
                    index = ( maxItems == -1 ? options.length : Math.min( options.length, maxItems ) ) - 1;
                return true;
            } else if ( kind == TYPE_TEXTFIELD ) {
                setIndex( Math.max( index, 0 ) );
                return true;
            }
        }

        return false;
    }


    protected final boolean moveNext() {
        if( enabled ) {
            if ( kind == TYPE_CHOICE ) {
                // Stepping to the limit wraps to 0; with maxItems -1 the limit is options.length,
                // so with 4 options index 3 moves on to 0.
                if ( ++index >= ( maxItems == -1 ? options.length : Math.min( options.length, maxItems ) ) )
                    index = 0;
                return true;
            } else if ( kind == TYPE_TEXTFIELD ) {
                setIndex( Math.min( index, maxItems ) );
                return true;
            }
        }

        return false;
    }
    
}
