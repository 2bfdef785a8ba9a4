/*
 * Shows one magazine page, or two side by side when landscape is on and the page is not single,
 * and lets the user pan, pinch-zoom and double-tap it. A single Matrix maps page coordinates to
 * view pixels. The touch listener edits that matrix, then update_retangulo maps the page bounds
 * and hotspot boxes to screen rectangles and picks a tile quality, and draw paints from those
 * rectangles. A TilesWorker thread fills the shared tileBitmaps map, drawn over a low-resolution
 * bitmap. setPagina must run before any touch or draw, because both read pagina.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class TouchImageView extends View {
	
	/**
	 * True only when setPagina was asked for landscape and the page is not single; it doubles the
	 * content width in translate and enables the second rectangle, bitmap and tile list.
	 */
	private boolean show_landscape;

	//Tiles de imagem
	private HashMap<String, Bitmap> tileBitmaps;
	private TilesWorker tileThread;
	private Bitmap lowResBitmap,lowResBitmap2;
	
	/**
	 * Tile names stored reversed with the extension cut off, so drawTiles can read row, column and
	 * quality from fixed leading positions; the second list belongs to the next page.
	 */
	private ArrayList<String> tileNames, tileNames2;
	/**
	 * View bounds given to setPagina, used to skip tiles that are off screen.
	 */
	private RectF displayRect;
	Context context;
	private Pagina pagina;
	/**
	 * Page bounds in screen pixels after the matrix; the second is the same page size shifted
	 * right by one scaled page width.
	 */
	public RectF retangulo_referencia, retangulo_referencia2;
	/**
	 * -1 means no quality is chosen yet; update_retangulo sets 25, 50 or 100 and drawTiles keeps
	 * only tiles of that quality.
	 */
	private int qualidade_atual=-1;
	/**
	 * Two taps ending within this many milliseconds count as a double tap; a single tap's click
	 * waits 5 ms longer than this.
	 */
	private static final int CLICK_INTERVAL = 300;
	
	private ArrayList<RectInteratividade> interatividades;
	/**
	 * Static, so decoded icons are shared by every instance and loaded from assets only once per
	 * icon name.
	 */
	private static HashMap<String, Bitmap> ix_icons = new HashMap<String, Bitmap>();
	AssetManager assetManager;
	
	private Edicao edicao;
	
	public void setInteratividadeListener(InteratividadeListener i){
		interatividadeListener = i;
	}
	
	private InteratividadeListener interatividadeListener;
	private long timeLastClick;

	/**
	 * Returns true when any mapped box holds the point, even with no listener set; with a listener
	 * only the first matching box in list order fires.
	 */
	private boolean acionaInteratividade(float x, float y){
		boolean acionou = false;
		for(RectInteratividade rect: interatividades){
			if (rect.resizedBox.contains(x, y)){
				acionou = true;
				if (interatividadeListener != null){
					interatividadeListener.onClick(rect.interatividade);
					break;
				}
			}
		}
		return acionou;
	}
	
	public TouchImageView(Context context) {
		super(context);
	        super.setClickable(true);
	        this.context = context;
	        tileBitmaps = new HashMap<String, Bitmap>();
	        tileNames = new ArrayList<String>();
	        tileNames2 = new ArrayList<String>();
	        interatividades = new ArrayList<RectInteratividade>();
	        
	        matrix.setTranslate(1f, 1f);
	        assetManager = this.getContext().getAssets();
	        setOnTouchListener(new OnTouchListener() {
	        	public boolean onTouch(View v, MotionEvent rawEvent) {
	        		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent); 
	        		
	        		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        			case MotionEvent.ACTION_DOWN:
	        				// Saves the matrix and finger position so each MOVE rebuilds from the
	        				// saved state plus total displacement, rather than adding up small
	        				// deltas.
	        				savedMatrix.set(matrix);
	        				start.set(event.getX(), event.getY());
	        				Log.d(TAG, "mode=DRAG" ); // write to LogCat
	        				mode = DRAG;
	        				break;
	        			case MotionEvent.ACTION_UP:

		        			int xDiff = (int) Math.abs(event.getX() - start.x);
		        			int yDiff = (int) Math.abs(event.getY() - start.y);
		        			
		        			// On a double tap, a scale of exactly 1 (full size) goes back to the
		        			// fit scale, and any other scale goes to 1. Example: scale 0.4 times
		        			// 1/0.4 gives 1.0. translate then clamps or centres the result.
		        			if(System.currentTimeMillis() - timeLastClick < CLICK_INTERVAL){
		        				double_clicou = true;
		        				
		        				float[] values = new float[9];
		        				matrix.getValues(values);
		        				float scale = values[Matrix.MSCALE_X];
		        				if (scale == 1.0f){
			        				matrix.postScale(initialScale, initialScale, event.getX(), event.getY());
		        				} else {
		        					matrix.postScale(1/scale,1/scale, event.getX(), event.getY());
		        				}
		        				matrix.getValues(values);
		        				translate(0,0, values);
		        			} else if (xDiff < 8 && yDiff < 8){ //Click normal
		        				
		        				//Testa se foi uma interatividade
			        			if (acionaInteratividade(event.getX(), event.getY())){
			        				double_clicou = false;
			        			} else {
			        				// The page click waits CLICK_INTERVAL+5 ms; a second tap in
			        				// that time sets double_clicou, and the runnable then skips
			        				// performClick.
			        				postDelayed(new Runnable(){

										@Override
										public void run() {
											if (!double_clicou){
												performClick();
											}
											
										}
				        				
			        				}, CLICK_INTERVAL+5);
						        	double_clicou = false;
			        			}
		        				
		        			} else {
		        				double_clicou = false; //Previne "clicks" em deslizamentos
		        			}

		        			// Set on every UP, slides included, so a tap within 300 ms after a
		        			// drag also counts as a double tap.
		        			timeLastClick = System.currentTimeMillis();
		        	
	        				break;
	        			// Lifting either finger ends the gesture; the remaining finger does not
	        			// drag until a new DOWN.
	        			case MotionEvent.ACTION_POINTER_UP:
	        				mode = NONE;
	        				Log.d(TAG, "mode=NONE" );
	        				break;
	        			case MotionEvent.ACTION_POINTER_DOWN:
	        				// Pinch starts only if the fingers are over 10 px apart, which keeps
	        				// oldDist, the later divisor, away from zero.
	        				oldDist = spacing(event);
	        				Log.d(TAG, "oldDist=" + oldDist );
	        				if (oldDist > 10f) {
	        					savedMatrix.set(matrix);
	        					midPoint(mid, event);
	        					mode = ZOOM;
	        					Log.d(TAG, "mode=ZOOM" );
	        				}
	        				break;
	        			case MotionEvent.ACTION_MOVE:
	        				
	        				// Scale and translation as they stood when the gesture began.
	        				float valores[] = new float[9];
	        				savedMatrix.getValues(valores);
	        				
	        				if (mode == DRAG) { //movimento
	        					matrix.set(savedMatrix);
	        					
	        					float e_x = event.getX() - start.x;
	        					float e_y = event.getY() - start.y;
	        					translate(e_x, e_y, valores);
	        					
	        				} else if (mode == ZOOM) {
	        	        		float newDist = spacing(event);
	        					if (newDist > 10f) {
	        						matrix.set(savedMatrix);

	        						// The pinch ratio is clamped so the final scale stays between
	        						// initialScale and 1. Example: current 0.8, ratio 1.5 gives
	        						// 1.2, so scale becomes 1/1.2*1.5 = 1.25 and 0.8*1.25 = 1.
	        						// With current 0.5, initial 0.4 and ratio 0.6, it gives 0.3,
	        						// so the ratio is reset to 0.8, giving 0.4.
	        						float scale = (newDist / oldDist);
	        						float current_scale = valores[Matrix.MSCALE_X];
	        						
	        							if (current_scale*scale < initialScale)
	        								scale = initialScale/current_scale;
	        							if (current_scale*scale >= 1f)
	        								scale = 1f/(current_scale*scale)*scale;
	        							
	        							
	        							matrix.postScale(scale, scale, mid.x, mid.y);
		        						// Values are read again after scaling, so translate clamps
		        						// with the new scale and position and adds no extra move.
		        						matrix.getValues(valores);
		        						translate(0, 0, valores);
	        						
	        					}
	        				}
	        				break;
	        		}
	        		// Overrides whatever translate set, so outside code sees no scrolling while a
	        		// pinch is in progress.
	        		if (mode == ZOOM)
	        			canScroll = false;
	        		update_retangulo();
	        		
	        		if (moveOrZoomListener!=null)
	        			moveOrZoomListener.onMoved();
	        		
	        		invalidate();

	        		return true; // indicate event was handled
	        	}
	        	
	        	
	        });
	}
	
	/**
	 * Adjusts the proposed move so the content never leaves a gap. The left edge may not pass 0,
	 * and the right edge may not pass the view width, or canScroll becomes true. Content narrower
	 * or shorter than the view is centred. The matrix must already hold v, since postTranslate is
	 * relative. Example: view 1000 wide, content 800, x at 50 gives e_x = 100-50 = 50.
	 */
	private void translate(float e_x, float e_y, float[] v) {
		
		float x_antigo = v[Matrix.MTRANS_X];
		float y_antigo = v[Matrix.MTRANS_Y];
		float novo_x = x_antigo + e_x;
		float novo_y = y_antigo + e_y;
		
		int multi_view = (show_landscape)?2:1;
		float largura = pagina.largura * v[Matrix.MSCALE_X] * multi_view;
		float altura = pagina.altura * v[Matrix.MSCALE_Y];
		//Se o canto superior esquerdo da imagem estiver fora da janela...
		
		if (novo_x > 0){
			e_x -= novo_x;
			canScroll = true;
		} else if (novo_x + largura < getWidth()){
			e_x += (getWidth() - (novo_x+largura));
			canScroll = true;
		} else {
			canScroll = false;	
		}
		if (novo_y > 0){
			e_y -= novo_y;
		} else if (novo_y + altura < getHeight()){
			e_y += (getHeight() - (novo_y+altura));
		}
		
		if (largura < getWidth()){ //Se a imagem couber inteira centraliza na horizontal
			e_x = (getWidth()-largura)/2 -x_antigo;
		}
		if (altura < getHeight()){ //Se a imagem couber inteira centraliza na vertical
			e_y = (getHeight()-altura)/2 -y_antigo;
		}
		matrix.postTranslate(e_x, e_y);
	}


	/**
	 * Only the X scale is read; every postScale here scales X and Y equally.
	 */
	public float getScale(){
		float [] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
		
	}
	/**
	 * Maps page bounds and hotspot boxes through the matrix, then picks the tile quality closest
	 * to the scaled width w of a page W wide. Example with W=2000: w=2000 gives a=180, b=1000,
	 * c=1500, so 100; w=1000 gives b=0, so 50; w=500 gives c=0, so 25. Ties fall to 25.
	 */
	private void update_retangulo() {
		
		float largura = pagina.largura * getScale();
		
		retangulo_referencia = new RectF(0,0,pagina.largura,pagina.altura);
		matrix.mapRect(retangulo_referencia);
		
		for(RectInteratividade rect : interatividades){
			if (rect.interatividade.pagina.num_pagina == pagina.num_pagina){
				if (rect.interatividade.box != null){
					RectF novo_retangulo = new RectF(rect.interatividade.box);
					matrix.mapRect(novo_retangulo);
					rect.resizedBox = novo_retangulo;
				}
			}
			// Boxes of the next page use the same matrix shifted by one scaled width of the
			// current page.
			if (show_landscape && (rect.interatividade.pagina.num_pagina == pagina.num_pagina+1)){
				if (rect.interatividade.box != null){
					Matrix m2 = new Matrix();
					m2.set(matrix);
					m2.postTranslate(largura, 0);
					RectF novo_retangulo = new RectF(rect.interatividade.box);
					m2.mapRect(novo_retangulo);
					rect.resizedBox = novo_retangulo;
				}
			}
		}
		
		if (show_landscape){
			retangulo_referencia2 = new RectF(0,0,pagina.largura,pagina.altura);
			Matrix m2 = new Matrix();
			m2.set(matrix);
			m2.postTranslate(largura, 0);
			m2.mapRect(retangulo_referencia2);
		}
		
		// Quality is only chosen while the view is active, as set by setAtivo.
		if (hasHigherRes){
			float a = Math.abs(Math.abs(pagina.largura - largura)-180);
			float b = Math.abs((pagina.largura/2)-largura);
			float c = Math.abs((pagina.largura/4)-largura);
			if (a < b && a < c){
				qualidade_atual = 100;
			} else if (b < a && b < c) {
				qualidade_atual = 50;
			} else {
				qualidade_atual = 25;
			}
			
			invalidate();

		}
	}
	
	/**
	 * Fit scale is the smaller of height ratio and width ratio, where width counts twice in
	 * landscape. Example: display 1000x800 and page 1200x1600 in portrait give 0.5 against 0.833,
	 * so the scale is 0.5. The margins are then 0 vertically and (1000-600)/2 = 200 horizontally.
	 */
	public void setPagina (Edicao e, Pagina p, int displayWidth, int displayHeight, boolean show_landscapeOrientation){
		edicao = e;
		pagina = p;
		show_landscape = (show_landscapeOrientation && !p.single);
		float scale;
		displayRect = new RectF(0, 0, displayWidth, displayHeight);
		
		tileThread = new TilesWorker(getContext(),e, tileBitmaps);
		
		float modif_largura = (show_landscape)?2:1;
		
		if (displayHeight*1.0/pagina.altura*1.0 >= displayWidth*1.0/(pagina.largura*modif_largura)){
			scale = displayWidth/((pagina.largura*modif_largura));
		} else {
			scale = (float) displayHeight/(pagina.altura);
		}
		initialScale = scale;
		
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postScale(scale, scale, mid.x, mid.y); // create the transformation in the matrix of points

		float espaco_vertical = displayHeight - pagina.altura*scale;
		float espaco_horizontal = displayWidth - pagina.largura*scale*modif_largura;
		
		espaco_vertical /= 2;
		espaco_horizontal /= 2;
		
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);	
		matrix.postTranslate(espaco_horizontal, espaco_vertical);

		
		for(String tilename: p.getPathTiles()){
			// With a name ending in _25_1_1.jpg, as getLowTileName builds, reversing and cutting 4
			// characters leaves 1_1_52_…. drawTiles reads character 0 as row, character 2 as
			// column and characters 4 to 6 as quality, so only one-digit rows and columns are
			// read.
			String outro_tile = new StringBuffer(tilename).reverse().substring(4); //Remove a extensão .jpg e guarda o nome invertido
			tileNames.add(outro_tile);
		}
		if (pagina.nextPage()!=null)
			for(String tilename: pagina.nextPage().getPathTiles()){
				String outro_tile = new StringBuffer(tilename).reverse().substring(4); //Remove a extensão .jpg e guarda o nome invertido
				tileNames2.add(outro_tile);
			}
		
		
		
		if (tileThread == null)
			tileThread = new TilesWorker(getContext(),e, tileBitmaps);
		tileThread.setRodando(true);
		tileThread.start();
		// The worker calls these from its own thread, hence postInvalidate instead of invalidate.
		tileThread.callbacks = new Callbacks(){

			@Override
			public void onInvalidate() {
				postInvalidate();	
			}

			@Override
			public void onFinished() {}
		};
		
		// Boxes of this page are computed on demand before the first mapping in update_retangulo.
		for(Interatividade inter : p.interatividades){
			if (inter.box==null)
				inter.setBox();
			RectInteratividade rectInt = new RectInteratividade();
			rectInt.interatividade = inter;
			interatividades.add(rectInt);
		}
		if (show_landscape && p.nextPage()!=null){
			for(Interatividade inter : p.nextPage().interatividades){
				RectInteratividade rectInt = new RectInteratividade();
				rectInt.interatividade = inter;
				interatividades.add(rectInt);
			}
		}
		
		// Must follow the matrix setup, because update_retangulo maps through the finished matrix.
		carregaLowResBitmap();
		update_retangulo();
	}

	/**
	 * Pages over 1656 px in either dimension use the edition thumbnail; others use their
	 * 25-quality tile 1_1, inside a per-page folder when the edition downloads page by page.
	 * Decoding runs on the calling thread.
	 */
	private void carregaLowResBitmap() {
		String low_res;
		
		
		float fator = 1656;
		
		String prefixo = (edicao.downloadPorPagina(getContext()))?pagina.prefixo_arquivo+"/":"";
		
		
		if (pagina.largura/fator > 1 || pagina.altura/fator > 1) { //Baixa resolução: thumbnail
			low_res = edicao.pathThumb(getContext(),pagina.prefixo_arquivo);
		} else {
			low_res = edicao.pathDirectory(getContext()) + "/" + prefixo + getLowTileName(pagina.prefixo_arquivo);
		}
		lowResBitmap = RobustBitmap.decodeBitmap(low_res, 1);
	
		if (pagina.nextPage() != null && show_landscape){
			
			prefixo = (edicao.downloadPorPagina(getContext()))?pagina.nextPage().prefixo_arquivo+"/":"";
			
			if (pagina.nextPage().largura/fator > 1 || pagina.nextPage().altura/fator > 1) { //Baixa resolução: thumbnail
				low_res = edicao.pathThumb(getContext(),pagina.nextPage().prefixo_arquivo);
			} else {
				low_res = edicao.pathDirectory(getContext()) + "/" + prefixo + getLowTileName(pagina.nextPage().prefixo_arquivo);
			}
			lowResBitmap2 = RobustBitmap.decodeBitmap(low_res, 1);
		}
	}
	
	/**
	 * Example: edition id 7 and prefix p3 give 7_p3_25_1_1.jpg.
	 */
	private String getLowTileName(String pagina){
		return Integer.toString(edicao.id) + "_" + pagina + "_25_1_1.jpg";
	}
	
	public boolean canScroll(){
		return canScroll;
	}
		
	/**
	 * Paints in layers: the low-res bitmaps stretched to the page rectangles, then the tiles when
	 * active, then the hotspot icons on top.
	 */
	@Override
	public void draw(final Canvas canvas) {
			
		super.draw(canvas);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
	
		if (lowResBitmap != null){
			canvas.drawBitmap(lowResBitmap, new Rect(0,0, lowResBitmap.getWidth(), lowResBitmap.getHeight()), retangulo_referencia, paint);
		}
		if (show_landscape && lowResBitmap2 != null){
			canvas.drawBitmap(lowResBitmap2, new Rect(0,0, lowResBitmap2.getWidth(), lowResBitmap2.getHeight()), retangulo_referencia2, paint);
		}
		
		if (hasHigherRes){
			drawTiles(canvas, retangulo_referencia);
			if (show_landscape){
				drawTiles(canvas, retangulo_referencia2);
			} 
		}	
		for(RectInteratividade rect: interatividades){
			// Icons load from assets on first need; box_texto gets none, and a failed load stays
			// null, so it is tried again on the next draw.
			Bitmap ix = ix_icons.get(rect.interatividade.nomeIcone());
			if (ix == null) {
				try {
					if (!"box_texto".equals(rect.interatividade.tipo)){
						try (InputStream icone = assetManager.open("ix_icons/" + rect.interatividade.nomeIcone())) { ix = BitmapFactory.decodeStream(icone); }
						ix_icons.put(rect.interatividade.nomeIcone(), ix);
						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// x1, x2 and x3 align the icon left, centred and right inside the box, and the y
				// values do the same for top, middle and bottom. Example: left 100, width 200,
				// icon 40 gives 100, 180, 260. An unknown anchor draws at 0,0.
				if (ix!= null &&  !rect.interatividade.esconder_icone ){
					float x = 0, y = 0;
					float i_x1 = rect.resizedBox.left;
					float i_x2 = i_x1 + ((rect.resizedBox.width() - ix.getWidth())/2);
					float i_x3 = rect.resizedBox.width() + i_x1 - ix.getWidth();
					float j_y1 = rect.resizedBox.top;
					float j_y2 = j_y1 + ((rect.resizedBox.height() - ix.getHeight())/2);
					float j_y3 = j_y1 + rect.resizedBox.height() - ix.getHeight();
					
					
					if (rect.interatividade.ancora.equals("topo-esquerda")){
						x = i_x1;
						y = j_y1;
					} else if (rect.interatividade.ancora.equals("topo")){
						x  = i_x2;
						y = j_y1;
					} else if (rect.interatividade.ancora.equals("topo-direita")){
						x = i_x3;
						y = j_y1;
					} else if (rect.interatividade.ancora.equals("esquerda")){
						x = i_x1;
						y = j_y2;
					} else if (rect.interatividade.ancora.equals("centro")){
						x = i_x2;
						y = j_y2;
					} else if (rect.interatividade.ancora.equals("direita")){
						x = i_x3;
						y = j_y2;
					} else if (rect.interatividade.ancora.equals("base-esquerda")){
						x = i_x1;
						y = j_y3;
					} else if (rect.interatividade.ancora.equals("base")){
						x = i_x2;
						y = j_y3;
					} else if (rect.interatividade.ancora.equals("base-direita")){
						x = i_x3;
						y = j_y3;
					} 
					
					canvas.drawBitmap(ix, x, y, paint);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
			
		}

		
	}

	/**
	 * The list is chosen by reference identity of rect_ref. A tile of the wrong quality, or one
	 * off screen, is recycled. A visible tile not yet loaded is queued to the worker. Its side in
	 * page pixels is TILE_SIZE times 100/quality (4, 2 or 1 by integer division).
	 */
	private void drawTiles(final Canvas canvas, RectF rect_ref) {
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		
		
		ArrayList<String> tn;
		
		
		if (rect_ref == retangulo_referencia)
			tn = tileNames;
		else
			tn = tileNames2;
		
		synchronized(tn){
			for(String tilename: tn){
				String qualidade_str = new StringBuffer(tilename.substring(4,7)).reverse().toString();
				int qualidade = Integer.parseInt(qualidade_str.replace("_", ""));
				
				if (qualidade != qualidade_atual){
					Bitmap tile = tileBitmaps.get(tilename);
					if (tile != null){
						tile.recycle();
						tileBitmaps.remove(tilename);
					}
					continue;
				}
				
				float largura = (100/qualidade) * Pagina.TILE_SIZE * getScale();
				int linha = Integer.parseInt(tilename.substring(0, 1));
				int coluna = Integer.parseInt(tilename.substring(2,3));

				float x1 = rect_ref.left + (coluna-1)*largura;
				float y1 = rect_ref.top + (linha-1)*largura;
				float x2 = x1 + largura;
				float y2 = y1 + largura;
				
				final RectF tileRect = new RectF(x1, y1, x2, y2);
						
				Bitmap tile = tileBitmaps.get(tilename);
				
				if (tileRect.intersect(displayRect)){
					if (tile == null){
						if (qualidade == qualidade_atual){
							tileThread.addTile(tilename);
							// notify needs the worker's monitor, so it is held around the call.
							synchronized(tileThread){
								tileThread.notify();
							}	
						}
						continue;
					}
						
					// Draw size comes from the real bitmap, so smaller edge tiles are not
					// stretched to a full square.
					y2 = y1 + (tile.getHeight() * (100/qualidade)*getScale());
					x2 = x1 + (tile.getWidth() * (100/qualidade)*getScale());
					
					RectF tileRect1 = new RectF(x1, y1, x2, y2);
					Rect bmRect = new Rect(0, 0, tile.getWidth(), tile.getHeight());
					
					canvas.drawBitmap(tile, bmRect, tileRect1, paint);
					
				} else {
					if (tile != null){
						tile.recycle();
						tileBitmaps.remove(tilename);
					}
				}
			}
		}
	}

	/**
	 * Resetting to -1 makes update_retangulo choose a quality again, and the tiles start loading.
	 */
	public void setAtivo(){
		qualidade_atual  = -1;
		hasHigherRes = true;
		update_retangulo();

	}
	
	/**
	 * Stops tile loading and drops all tiles; the low-res bitmaps stay in place.
	 */
	public void setInativo() {
		if (tileThread != null)
			tileThread.cancelThread();
	
		hasHigherRes = false;
		clearTileBitmaps();
	}
	
	public boolean highRes(){
		return hasHigherRes;
	}

	public void clearTileBitmaps() {
		// Holds the map's monitor while recycling, so the map is not changed mid-loop by code that
		// locks the same map.
		synchronized (tileBitmaps){
			for(String tilename: tileBitmaps.keySet()){
				Bitmap bm = tileBitmaps.get(tilename);
				if (bm != null){
					bm.recycle();
				}
			}
			tileBitmaps.clear();
		}
	}

	private void clearLowResBitmaps() {
		if (lowResBitmap != null){
			lowResBitmap.recycle();
			lowResBitmap = null;
		}
		
		if (lowResBitmap2 != null){
			lowResBitmap2.recycle();
			lowResBitmap2 = null;
		}
	}

	/**
	 * Full reset: all bitmaps, names and hotspots are dropped and the worker is stopped. setPagina
	 * must run again before the view shows a page.
	 */
	public void clearBitmaps() {
		
		clearTileBitmaps();
		clearLowResBitmaps();
		tileNames.clear();
		tileNames2.clear();
		interatividades.clear();
		if (tileThread != null) {
			tileThread.cancelThread();
			tileThread.setRodando(false);
			tileThread.interrupt();
			tileThread = null;
		}
		
		// The new matrices are identity, so the update_retangulo call below maps the page
		// unscaled.
		matrix = new Matrix();
		savedMatrix = new Matrix();
		start = new PointF();
		mid = new PointF();
		oldDist = 1f;
		initialScale = 1f;
		update_retangulo();
	}
	
	public boolean hasDoublePage(){
		return show_landscape;
	}

	private static final String TAG = "Touch";
	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	// Remember some things for dragging and zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	float initialScale = 1f; 
	private boolean canScroll = true;
	private boolean hasHigherRes = false;
	private boolean double_clicou=false;
	
	

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Loads the low-res bitmaps and requests a redraw through postInvalidate, so it can run off
	 * the UI thread.
	 */
	class CarregaLowResBitmaps implements Runnable{
		@Override
		public void run() {
			carregaLowResBitmap();
			postInvalidate();
		}
	}

	/**
	 * Called after every touch event, once the rectangles are remapped.
	 */
	public MoveOrZoomListener moveOrZoomListener;
	

}
