package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
	private Image image;
	private int width, height;
	
	/**
	 * Used only by load, which fills in the image and size after construction.
	 */
	private ImageSprite() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param width
	 * @param height 
	 */
	public ImageSprite(int width, int height) {
		// Creates a blank mutable image, so it can be drawn onto through getGraphics.
		image = Image.createImage(width, height);
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Load image from path
	 * 
	 * @param path
	 * @return the image, or null if it cannot be read
	 */
	private static Image loadImage(String path) {
		Image img;
		try {
			img = Image.createImage(path);
		} 
		catch (IOException e) {
			return null;
		}
		return img;
	}
	
	/**
	 * Loads and returns a new image sprite from the resource at the specified path
	 * 
	 * @param path
	 * @return the sprite, or null if the image cannot be loaded
	 */
	public static ImageSprite load(String path) {
		// Returns null instead of a sprite whose image is null, so a non-null result always has an
		// image and its real dimensions.
		ImageSprite is = new ImageSprite();
		is.image = loadImage(path);
		if (is.image == null) {
			return null;
		}
		is.width = is.image.getWidth();
		is.height = is.image.getHeight();
		return is;
	}
	
	/**
	 * Returns the width
	 * 
	 * @return
	 */
	public final int getWidth() {
		return width;
	}
	
	/**
	 * Returns the height
	 * 
	 * @return
	 */
	public final int getHeight() {
		return height;
	}
	
	/**
	 * Draws a region of image
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param sx
	 * @param sy
	 */
	public final void drawRegion2(Graphics2 g, int x, int y, int w, int h, int sx, int sy) {
		Graphics g2 = g.graphics;
		// Transform 0 draws the region unrotated; the anchor puts (x, y) at the region's top-left
		// corner.
		g2.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the image
	 * 
	 * @param g
	 * @param x
	 * @param y 
	 */
	public final void drawImage2(Graphics2 g, int x, int y) {
		Graphics g2 = g.graphics;
		g2.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Returns the wrapped Graphics instance for drawing onto this sprite
	 * 
	 * @return
	 */
	public final Graphics2 getGraphics() {
		// Only mutable images have a Graphics; a sprite from load holds an immutable image, and
		// this call throws for it.
		return new Graphics2(image.getGraphics());
	}
	
	/**
	 * Returns the underlying Image object.
	 * 
	 * @return
	 */
	public final Image getImage() {
		return image;
	}
}
