import javax.microedition.lcdui.Graphics;

// ===========================================================
// class GameScreen
// ===========================================================
public final class GameScreen extends GameCanvas
    implements Constants
{
    public static int         fallY;
    public static int         gameState;
    public static int         blinkTimer;
    static int                code;
    public static int         currentLevel2 = 0;
    public static boolean     paused = false;
    private static int        bossID = 0;
    public static int         focus = 0;
    public static Level[]     levels;
    public static boolean     dialogOpen = false;
    private static int        activeLayer = 5;
    public static int[][]     board;
    private static int[]      starLoss;
    public static boolean[][] tileFlags;
    public static int         boardID;
    public static int         landing;
    public static int         prevSpot;
    public static int         column;
    public static final int[] animCode;
    private static int        moveStepX;
    private static int        moveStepY;
    private static int        coolDown;
    private static boolean    pendingAdvance;
    private static int[]      boardIndex;
    public static int         menuSelect;
    static boolean            dirty;
    public static int         starThresh;
    private static int[]      angles;
    private static boolean    moveLeft;
    public static boolean     isTouched;
    public static boolean     landed;
    private static short[][][] animFrames;
    public static int[][]     boardState;
    public static int         boardPos;
    private static int        curX;
    private static int        sliderX;
    private static String[]   labels;
    private static int        aniInc;
    private static int        aniFrame;
    private static int        slideSpeed;
    private static int        slideDir;
    private static int        slideSteps;
    static int[]              selectedRow;
    private static int        lastBoard;
    public static Sprite[]    sprites;
    private static Sprite[]   bgSprites;
    private static Sprite     spBoss;
    public static boolean     active;
    private static int        soundMode;
  
    private static void drawCell( int board, int cell, int offX, int offY )
    {
        
        if(animFrames[board][cell] == null)
            return; 
       
        int x, y, w, h;
        Sprite sprite;
        final short[] f = animFrames[board][cell];
		
		int brd = board;
        
        switch( f[0] )
        {
			case 102: // sprite frame
                
                if( f[8] != 1 )
                    return;
                
                x = offX;
                y = offY;
                    
                final short spriteId = f[5]; 
				final short animId   = f[6];
				final short dat      = f[7];
               
				sprite = getSprite( spriteId );
				
               // the boss slot shows the sprite of the current boss
               if( brd == 11 && f == animFrames[brd][7] )
               {
                if ( hasFlagA(currentLevel2) )
                 sprite = sprites[10];
                else 
                if ( hasFlagB(currentLevel2) )
                 sprite = sprites[42];
               }
				
				if( sprite == null )
					return;
                
				final int oldPal = sprite.getPalette();
				
			    final int paletteOffset = dat;
			    sprite.setPalette(paletteOffset);
			    if( animId >= 0 )
			    {
				        final int frames = sprite.getFrameCount( animId );
		                                
								int frame = 0;
								
								
				                if( board == 1 )
								{
				                 if ( f == animFrames[brd][6] )
				                  frame = 6;
           
				                 else
				                 if ( f == animFrames[brd][7] )
				                  frame = 7;
           
				                 else
				                 if ( f == animFrames[brd][8] )
				                  frame = 8;
            
				                 if ( frame > 0 )
				                 {
				                    sprite.drawRotated( GameCanvas.graphics, animId, GameCanvas.frameCount % frames, x + f[2], y + f[3], angles[ frame - 6 ] );
				                 }
				                 else
				                  sprite.drawFrame(  GameCanvas.graphics, animId,  GameCanvas.frameCount % frames , x + f[2], y + f[3], 0 );
								}
							else
							{
							
							 int firstTime = GameCanvas.frameCount % frames;
                             if( board == 11 && f == animFrames[board][7] )
							 {
							  firstTime = blinkTimer;
							  if (firstTime >= frames)
								  firstTime = frames - 1;
							 }
                                // advance this animation by its own frame durations
                                if( board == 12 && f == animFrames[board][7] )
								{
								 int dely = sprite.getFrameDuration( animId, firstTime );
								 
								 if( aniFrame >= dely )
								 {
								  aniFrame -= dely;
								  aniInc++;
								  if ( aniInc >= frames )
									  aniInc = 0;
								  
								 }
								 firstTime = aniInc;
								 aniFrame++;
								}
							
							sprite.drawFrame(  GameCanvas.graphics, animId, firstTime, x + f[2], y + f[3], 0 );
							}
				            
							
							
							if( sprite == spBoss && gameState != 4 && animId !=2 )
				            {
				                if( gameState == 22 )
				                    fillRect( 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 0x60000000 );
				                else
				                    fillRect( 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 0x90FFFFFF );
				            }
				            sprite.setPalette( oldPal );
                            int[] vec = new int[]{x + f[2], y + f[3]};
			    }
    
    			break;
			case 100: // filled rectangle frame
				if( f[11] != 1 )
					return;
                
				x = offX + f[2];
				y = offY + f[3];
				w = f[5];
				h = f[6];
				int r, g, b, a;
				r = f[8] & 0xFF ;
				g = f[9] & 0xFF ;
				b = f[10] & 0xFF ;
				a = f[7] & 0xFF ;
				final int color = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
				if( f[11] != 0 && a != 0 )
				{
					if( a == 0xFF )
					{
						GameCanvas.graphics.setColor( color );
						GameCanvas.drawRoundRect(  GameCanvas.graphics, x , y, w, h, true );
					} 
					else
					{
						fillRect( x, y, w, h, color );
					}
				}
				break;
			case 101: // text frame
				if( f[14] != 1 )
					return;
				String str;
                
				if( f[12]<0 )
					str = getLabel( f[12] );
				else
					str = GameCanvas.getString( f[12] );
					
				drawText( str, offX + f[2], offY + f[3], f[5], f[6], f[9], f[7], f[8], f[11] == 1, f );
			break;
			case 103: // menu button frame
				
				    if( f[13] != 1 )
					return;
					
                    final short bg       = f[5];
					final short anim    = f[6];
					final short anim2   = f[7];
					final short bgAni   = f[8];
					final short imageId = f[9];
					final short contentColor = f[10];
					short style = f[11];
					final short parId = f[12];
					
					sprite = getSprite( bg );
				    if( sprite == null ) break;
				    
				    // set up the background's palette
				    final int dataPal = sprite.getPalette();
				    sprite.setPalette( f[bgAni] );
				    
					if( anim >= 0 )
				    {
					    final int frameCount = sprite.getFrameCount( anim );
						    
					    // the selected button uses its highlighted animation
					    if( isSelected( board, parId ) && ( gameState != 6 || !isMoving() ) )
						    sprite.drawFrame( GameCanvas.graphics, anim2, GameCanvas.frameCount % frameCount, offX + f[2], offY + f[3], 0 );
					    else
						    sprite.drawFrame( GameCanvas.graphics, anim, GameCanvas.frameCount % frameCount, offX + f[2], offY + f[3], 0 );
						
				        sprite.setPalette( dataPal );
							
                        if ( gameState == 6 && ( isSelected( board, parId ) && !isMoving() || ( anim == 4 || anim == 5) ) )
							return;
							
					    if( isSelected( board, parId ) && gameState != 6 )
					    {
							style = 2;
							if ( imageId == 23 )
								style = 0;
					    }
						if ( anim == 6 )
						 style = 3;
                    
					    // draw the content text
						
                        String staticText = "";
                        if( imageId == -1 )
                            staticText += (parId + 1);
                        else {
                            if( imageId < -1 )
                                staticText = getLabel( imageId );
                            else
                                staticText = GameCanvas.getString( imageId );
                        }
                        
                        bgSprites[contentColor].setText( staticText, null );
                        
                        
						int regionW = Sprite.clipWidth;
						Sprite sprBG = sprite;
						
						int flipIdx = sprBG.getLineStart( anim , 0 );
                        int defLen = sprBG.getLineWidth( flipIdx );
						int curXOff = 0;
						if ( defLen == 190 && ( board == 13 || board == 8 ) )
						{
							defLen -= 33;
							curXOff += 12;
						}
						
                        
                        if ( staticText.equals(GameCanvas.getString( 23 )) )
						{
							offX -= 20;
						}
						
                        // text wider than the button scrolls inside it
                        if (  regionW > defLen )
                        {
							//смена базовой палитры под нужный цвет
                            final int oldDataPal = bgSprites[contentColor].getPalette();
                            if ( style >= 0 )
                                bgSprites[contentColor].setPalette( style );
							
                            int positX =  curXOff + ( offX + f[2]  -(  defLen >> 1) );
                            int currentHeight =  sprBG.getLineHeight( flipIdx );
                            int positY = offY + f[3] ;

							
                            GameCanvas.clipTo( GameCanvas.graphics,  positX , 
                                                positY - (currentHeight>>1), 
                                                    defLen  , 
                                                        currentHeight, 
                                                            true );
                            
                            positX +=defLen;
                            if( sliderX < -( regionW + defLen + 10  ) )
                            {
                                sliderX = 2;
                            }
                            bgSprites[contentColor].drawText( GameCanvas.graphics, 
                                                                staticText, 
                                                                    positX + sliderX,  
                                                                        positY, 
                                                                            6);
                              
                            sliderX -= 2;
                            GameCanvas.clipTo( GameCanvas.graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, true );      
                            
                            bgSprites[contentColor].setPalette( oldDataPal );
                                                          
                        } 
                        else 
						{
							if( board == 13 || board == 8 )
                              offX += 12;
                            drawText( staticText, offX + f[2] , offY + f[3], 0, 0, 4, contentColor, style, false, null);
                        }
						
						int[] vec = new int[]{offX + f[2] , offY + f[3]};
                      
				    }
				
			break;    
        }    
    }
    
    private static void fillRect( int x, int y, int w, int h, int pal )
    {
        GameCanvas.setDrawColor( pal );
        GameCanvas.fillRect( GameCanvas.graphics, x, y, w, h );
    }
    
    private static void setCellText( int board, int cell, int parId, String text )
    {
		if (animFrames[board][cell][0]  == 101 )
		{
			animFrames[board][cell][12] = (short)parId;
			if ( parId >= -99 && parId <= -75 )
				labels[ parId + 99 ] = text;
		}
    }
	
	private static void setSliderValue( int newValue )
	{
		if (animFrames[10][3][0]  == 101 )
		{
			animFrames[10][3][8] = (short)newValue;
		}
	}
    
	private static void setOptionLabel( int cell, int parId, String text )
	{
		if (animFrames[7][cell][0]  == 103 )
		{
			animFrames[7][cell][9] = (short)parId;
			if ( parId >= -99 && parId <= -75 )
				labels[ parId + 99 ] = text;
		}
	}
	
    private static String getLabel( int id ) {
		if ( id >= -99 && id <= -75 )
			return labels[ id + 99 ];
		return null;
	}
    
    private static void drawText( final String str, int x, int y, int frameW, int frameH, int align, int contentColor, int style, boolean shift, short[] activeField )
    {
        int focus = 0;
    	int baseLine = 0;
    	int major = align % 3;
		int minor = align / 3;
		int decodedAlign = 0;
    	switch( major )
    	{
			case 0:
				decodedAlign = Graphics.TOP;
				baseLine = y;
				break;			
			case 1:
				decodedAlign = Graphics.VCENTER;
				baseLine = y + (frameH >> 1);
				break;
			case 2:
				decodedAlign = Graphics.BOTTOM;
				baseLine = y +  frameH;
				break;
		}
		switch( minor )
		{
			case 0:
				decodedAlign |= Graphics.LEFT;
				focus = x;
				break;
			case 1:
				decodedAlign |= Graphics.HCENTER;
				focus = x + ( frameW >> 1 );
				break;
			case 2:
				decodedAlign |= Graphics.RIGHT;
				focus = x + frameW;
				break;
		}
		
        final int oldDataPal = bgSprites[contentColor].getPalette();
		if ( style >= 0 )
			bgSprites[contentColor].setPalette( style );
        
        if ( str != null)
        {
			if ( shift )
			{
				final short[] sTmp  = bgSprites[contentColor].layoutText( str, frameW, false) ;
             	
				int strWidth = (  bgSprites[contentColor].getCharWidth() +  bgSprites[contentColor].getCharHeight()  ) * sTmp[ 0 ];
				// text taller than its field scrolls vertically
				if ( strWidth > activeField[ 6 ] && activeField[ 13 ] != 0 )
				{						
					if ( activeField[ 1 ] != -1 )
					{
						activeField[ 1 ] = -1;
						activeField[ 13 ] = -9999;						
					}
					short auxX = activeField[ 2 ];
					short auxY = activeField[ 3 ];
					short auxW = activeField[ 5 ];
					short auxH = activeField[ 6 ];
					int oX = 0;

					if ( ( decodedAlign & Graphics.VCENTER ) != 0 )
						oX = strWidth / 2;
					else
						oX = strWidth;
					
					activeField[ 13 ] -= 2;
					
					if ( activeField[ 13 ] + oX < auxY  )
						activeField[ 13 ] = (short)( auxY +  activeField[ 6 ] );
					
					if ( activeField[ 13 ] == 0 )
						activeField[ 13 ] -= 2;
					

					GameCanvas.clipTo( GameCanvas.graphics, auxX, auxY, auxW, auxH, true );


					bgSprites[ contentColor ].drawText( GameCanvas.graphics, str, sTmp, focus , activeField[ 13 ], 0, -1, decodedAlign, -1);
					GameCanvas.clipTo( GameCanvas.graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, true );
				}
				else
				{
					bgSprites[contentColor].drawText( GameCanvas.graphics, str, sTmp, focus , baseLine, 0, -1, decodedAlign, -1);
				}
			}
			else
			{
				bgSprites[contentColor].setText( str, null );
				
				int strWidth = Sprite.clipWidth; 
				int aX = 13;
				if ( activeField != null )
				{
					// button frames keep their scroll offset at index 18, others at 13
					if ( activeField[ 0 ] == 103 )
						aX = 18;
				
					if ( strWidth >= frameW && ( aX == 18 || activeField[ 13 ] != 0 ) )
					{
						GameCanvas.clipTo( GameCanvas.graphics, x, y, frameW, frameH, true );
						
						bgSprites[contentColor].drawText( GameCanvas.graphics, str,  x + frameW + activeField[ aX ] , baseLine, decodedAlign);
						activeField[ aX ] -= 2;
						if ( activeField[ aX ] < -( frameW/2 + strWidth ) )
							activeField[ aX ] = (short)( strWidth /2 );
						
						if ( activeField[ aX ] == 0 )
							activeField[ aX ] -= 2;
						
						GameCanvas.clipTo( GameCanvas.graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, true );

					}
					else
					{
						bgSprites[contentColor].drawText( GameCanvas.graphics, str,   focus , baseLine, decodedAlign);
					}
				}
				else
				{
					bgSprites[contentColor].drawText( GameCanvas.graphics, str,   focus , baseLine, decodedAlign);
				}
			}
        }
        
        bgSprites[contentColor].setPalette( oldDataPal );
        
    }
    
    static void setCell( int board, int node, int aniInc, int pictureBG )
    {
        animFrames[ board ][ node ][ aniInc ]  =  (short)pictureBG;
    }
    
    static short getCell( int board, int node, int aniInc )
    {
		return animFrames[ board ][ node ][ aniInc ];
    }
	
	private static void shiftRows(  int board, int sel )
	{
	
	 int begin, end, first, height;
	 
	 begin = end = first = -1;
	 height = 0;
	 for( int enable = 0; enable < animFrames[ 7 ].length; enable++ )
	 {
		if ( animFrames[ 7 ][ enable][0] != 103 )
			continue;
		if ( begin == -1 )
			begin = enable;
		end = enable;
		if ( animFrames[ 7 ][ enable ][12] == sel )
		 {
		  first = enable;
			
		  setCellFlag( 7,  first, false );
		 }
		if (  animFrames[ 7 ][ enable ][13] == 1 )
		{
			height++;
		}
		 
	 }		
		
	 // rows below the hidden one move up; with few visible rows all are centered
	 int xDest = 0;
	 xDest = (  animFrames[ 7 ][ end ][3] -  animFrames[ 7 ][ begin ][3] ) / ( end - begin ) ;
	 xDest /=2;
	 for( int enable = end; enable >= begin; enable-- )
	 {
		if ( enable > first )
			animFrames[ 7 ][ enable ][3] = animFrames[ 7 ][ enable - 1 ][3];
		if ( height < 4 )
			animFrames[ 7 ][ enable][3] += xDest;
	 }
	 
	}
    
    private static boolean handleInput( final int board )
    {
		if ( hit( 65536, false ) && board != 0 && board != 9 && board != 10 && board != 11 && board != 12 && board != 16 )
			lastBoard = board;
		boardPos = board;
        
        if ( isMoving())
        {
            if( coolDown-- == 0 )
			{
            	moveStepX = 0;
				moveStepY = 0;
			}
            return false;
        }
        
        // sliding the whole menu page sideways
		if ( slideDir != 0 && gameState == 6 )
        {
			for( int enable = 0; enable < 32 ; enable++ )
			{
			  animFrames[board][enable][2]  -= slideSpeed * slideDir;
			}
                    
			if ( --slideSteps == 0 )
			{
			   if ( slideDir == -1 )
                column--;
               else 
                column++;
                            
			  bossID = 0;
			  setCell( 0, 32, 6, 97 );
			  setCell( 0, 33, 8, 1 );
				   
			  if ( column == 1  )
			   bossID = 42;
			  else
			   if ( column == 2   )
			   bossID = 10;  
				   
              slideDir = 0;
              selectedRow[board] = boardIndex[column];
				   
              setArrowButtons( true );
				   
			  if ( menuSelect == 3 )
			  {
			   menuSelect = 0;
			   for( int enable = 0; enable < animCode.length ; enable++ )
			    setRowTiles( 0,  enable );
		       selectedRow[0] = boardIndex[column];
			  }
			    
               if( column > 0  )
               {
                if( isTileFilled( sumRowSizes(column) - 1 ) == false && ( getStarCount() < starLoss[column] ) )
                {
				 showBossMenu( 0 );
				 setArrowButtons( false );
                }
                else
                if( isTileFilled( sumRowSizes(column) - 1 ) == false )
                 {
				  showBossMenu( 1 );
                  setArrowButtons( false );
				} 
				else
                 if( getStarCount() < starLoss[column] )
                {
				 showBossMenu( 2 );
                 setArrowButtons( false );
                }
               }      
			   					
                curX = selectedRow[board];
               
                boardState = buildSpawnTable( boardPos );
                landed = true;
				
            }  
			   
			return false;
        }
		
		active = true;
        // iterate thru each node, processing the selected one
		int lastChoice = selectedRow[board];
		
        for( int enable = 0; enable < animFrames[ board ].length ; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
    
            if ( selectedRow[board] != animFrames[ board ][ enable ][ 12 ] )
                continue;
            
			final int selectedCell =  enable;
            	
           //find the currently selected LRDU neighbors from this cursor
            if ( GameCanvas.isHoldActive() )
            {
			    if (  hit( 1028, false ) && animFrames[board][selectedCell][16] != -1 )
			    {
				 int cell = findRowOfRef( board, selectedCell, 16 );
                 // skip hidden cells
                 while (  animFrames[board][cell][13] == 0 )
                 {
                   int old = cell;
                   cell = findRowOfRef( board, cell, 16 );
                   if ( old == cell )
                    break;
                 }
				
				 if ( selectedRow[board] != animFrames[board][cell][12] )
				  selectedRow[board] = animFrames[board][cell][12];
				 else 
				  selectedRow[board] = animFrames[board][selectedCell][16];
			   }
			   else
                if( hit( 2304, false ) && animFrames[board][selectedCell][17] != -1 )
				{
					int cell = findRowOfRef( board, selectedCell, 17 );
                    while (  animFrames[board][cell][13] == 0 )
                    {
                      int old = cell;
                      cell = findRowOfRef( board, cell, 17 );
                      if ( old == cell )
                       break;
                    }
                    
					if ( selectedRow[board] != animFrames[board][cell][12] )
					 selectedRow[board] = animFrames[board][cell][12];
					else 
					 selectedRow[board] = animFrames[board][selectedCell][17];
                }
                else
                    if(  hit( 4112, false ) &&  animFrames[board][selectedCell][14] != -1 )
                    selectedRow[board] = animFrames[board][selectedCell][14];
                else if( hit( 8256, false ) && animFrames[board][selectedCell][15] != -1 )
                        selectedRow[board] = animFrames[board][selectedCell][15];
                     
            }
		
		// 99 and -99 lead to the next and the previous page
		if ( selectedRow[board] == 99)
		{
		 selectedRow[board] = lastChoice;
		 if ( canAdvance( column ) )
		 {
		  slideDir = 1;
		  boardIndex[ column + 1  ]  = lastChoice + 1;
		  slideSteps = GameCanvas.canvasWidth / slideSpeed;
		 }
		}
		else 
		if ( selectedRow[board] == -99)
		{
		 slideDir = -1;
		 selectedRow[board]= lastChoice;
		 boardIndex[ column - 1   ]  = lastChoice - 1;
		 slideSteps = GameCanvas.canvasWidth / slideSpeed;
		}
            
            // locked buttons cannot be selected
            for( int iLast = 0; iLast < animFrames[ board ].length; iLast++ )
            {
                if( animFrames[ board ][ iLast ][ 0 ] == 103
                    && animFrames[ board ][ iLast ][  12 ] == selectedRow[ board ]
                    && ( animFrames[ board ][ iLast ][ 6 ] == 6 || animFrames[ board ][ iLast ][ 6 ] == 5 ) )
				{
				  selectedRow[ board ] =  lastChoice;
				  break;
				}
            }
				
			if ( selectedRow[ board ] == lastChoice && !pendingAdvance || gameState != 6 )
			 break;
				 
			if ( pendingAdvance )
			{
			 lastChoice = selectedRow[board];
			 selectedRow[board]++;
			 pendingAdvance = false;
			 curX = selectedRow[board]; 
			}
				
			final int toCell = 1 + selectedRow[ board ] + column;
			final int fromCell = lastChoice + 1 + column;
			final int w = animFrames[ board ][ toCell ][ 2 ] - 
			animFrames[ board ][ fromCell ][ 2 ];
			int h = animFrames[ board ][ toCell ][ 3 ] - 
			animFrames[ board ][ fromCell ][ 3 ];
				
			coolDown = 5;
			if ( bossID == 42 )
			 coolDown = 3;
				 
			moveStepX = w / coolDown + 1;
			moveStepY = h / coolDown + 1;
				
			if ( w > 0 )
			{
			 moveLeft = false;
			 break;
			}
			moveLeft = true;
            break;
        }
        
		if ( ( lastChoice != selectedRow[ board ] || slideDir != 0 ) && soundMode != 0 )
    		playSound( 29 );
        
        return true;
    }
    
    private static int getSelectedValue( int board )
    {
        for( int enable = 0; enable < animFrames[ board ].length ; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
            
            if( selectedRow[ board ] != animFrames[ board ][ enable ][ 12 ] )
                continue;
            
            if( animFrames[ board ][ enable ][ 13 ] != 1 )
                continue;
                
            return animFrames[ board ][ enable ][ 9 ];
        }
        return -1;
    }

    private static boolean isSelected( int board, int parId )
    {
        if ( dialogOpen )
		{
            if ( board == activeLayer && selectedRow[ board ] == parId )
                return true;
        }
        else
        if( selectedRow[ board ] == parId )
			return true;
                
        return false;
    }
    
    static void setCellFlag( int board, int parId, boolean flag )
    {
        int aindex = 0;
        if (animFrames[ board ][ parId ][ 0 ] == 100)
			aindex = 11;
		else 
        if (animFrames[ board ][ parId ][ 0 ] == 101)
			aindex = 14;
        else 
        if (animFrames[ board ][ parId ][ 0 ] == 102)
			aindex  = 8;
        else
         if (animFrames[ board ][ parId ][ 0 ] == 103)
			 aindex = 13;
         else 
         if (animFrames[ board ][ parId ][ 0 ] == 104)
			 aindex = 8;
		
        animFrames[ board ][ parId ][aindex]= (short)( flag ? 1 : 0 );
    }
    static int getSelectedFlag( int board )
    {
        int aindex = 0;
        if (animFrames[ 10 ][ 28 ][ 0 ] == 100)
			aindex = 11;
		else 
        if (animFrames[ 10 ][ 28 ][ 0 ] == 101)
			aindex = 14;
        else 
        if (animFrames[ 10 ][ 28 ][ 0 ] == 102)
			aindex = 8;
        else
		 if (animFrames[ 10 ][ 28 ][ 0 ] == 103)
		  aindex = 13;
         else 
         if (animFrames[ 10 ][ 28 ][ 0 ] == 104)
			 aindex = 8;
		
		return animFrames[10][28][aindex ]; 
    }
    
    private static int findRowOfRef( int board, int idx, int dir )
    {
        final short fRef = animFrames[ board ][ idx ][ dir ];
        for( int enable = 0; enable < animFrames[ board ].length; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
    
            final short sRef = animFrames[ board ][ enable ][ 12 ];
            if( fRef == sRef )
                return enable;
        }
        return idx;
    }
    
    
    public static int[] getBounds( int l, int r )
    {
        final short[] f = animFrames[ l ][ r ];
        final short id = f[ 5 ];
        int[] bound = new int[ 4 ];
        switch( f[ 0 ] )
        {
            case 102:
            case 103:    
                
                if( f[ 6 ] != -1 && f[ 6 ] != 255 )
                {
                    final Sprite sprite = getSprite( id );
                    sprite.computeBounds( bound, f[ 6 ], 0, f[ 2 ], f[ 3 ], 0 );
                }
                bound[ 2 ] -= bound[ 0 ];
                bound[ 3 ] -= bound[ 1 ];
                break;
        }   
        return bound;
    }
}
