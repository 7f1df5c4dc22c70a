/*
 * Keeps the city map's buildings as parallel per-plot arrays (cell, type, owner, level and screen
 * offset) plus fixed hospital and prison spots, saves and restores them in one byte order, and
 * draws them against the current scroll. A fresh game needs offsetsX filled before loadImages,
 * whose length then sets count; a resumed game fills every plot array through readState instead.
 * loadImages loads the images on both paths, and paint needs them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityMap {
    public int drawX;         // shouldn't this be local variable?
    public int drawY;
    /**
     * Copied from the GameCanvas scroll at the start of each paint, so every building in one frame
     * uses the same camera.
     */
    public int cameraX;
    public int cameraY;
    public int prisonX;
    public int prisonY;
    public int hospitalX;
    public int hospitalY;
    
    public byte prisonCol;   // set to 10 or 2 depending on a country
    public byte prisonRow;   // set to 1 or 18 depending on a country
    public byte prisonHeight;
    public byte hospitalCol;   // set to 1 or 2 depending on a country
    public byte hospitalRow;   // set to 12, 10 or 3 depending on a country
    public byte hospitalHeight;
    
    public byte count;        // count of houses which are displayed on the map
    /**
     * Height level per plot; paint lifts a building by 6 pixels per level.
     */
    public byte[] levels;
    public byte index;        // shouldn't this be local variable?
    /**
     * Grid cell per plot; with types, owners, levels and the offset arrays these share one index
     * from 0 to count - 1.
     */
    public byte[] plotCols;
    public byte[] plotRows;
    /**
     * Building kind per plot: paint draws houses for 1 to 3, research for 4, hotel for 5 and bank
     * for 7, and nothing for any other value.
     */
    public byte[] types;
    
    public byte[] owners;
    public Image houseImage1;
    public Image houseImage2;
    public Image houseImage3;
    public Image hotelImage;
    public Image hospitalImage;
    public Image bankImage;
    public Image researchImage;
    public Image prisonImage;
    /**
     * Screen offset of each plot's bottom-centre anchor from the camera; on a fresh map the length
     * of offsetsX fixes count.
     */
    public int[] offsetsX;
    public int[] offsetsY;
    
    /**
     * Writes four ints and six bytes for the prison and hospital, then count, then 13 bytes per
     * plot (five bytes, two ints); readState reads the same order, so both must change together.
     * Any exception is printed and the rest is not written.
     */
    public final void writeState(DataOutputStream stream) {
        try {
            stream.writeInt(this.prisonX);
            stream.writeInt(this.prisonY);
            stream.writeInt(this.hospitalX);
            stream.writeInt(this.hospitalY);
            stream.writeByte(this.prisonCol);
            stream.writeByte(this.prisonRow);
            stream.writeByte(this.prisonHeight);
            stream.writeByte(this.hospitalCol);
            stream.writeByte(this.hospitalRow);
            stream.writeByte(this.hospitalHeight);
            stream.writeByte(this.count);
            // Example: three plots add 39 bytes after the 23-byte header.
            for (byte i = 0; i < this.count; i++) {
                stream.writeByte(this.plotCols[i]);
                stream.writeByte(this.plotRows[i]);
                stream.writeByte(this.types[i]);
                stream.writeByte(this.owners[i]);
                stream.writeByte(this.levels[i]);
                stream.writeInt(this.offsetsX[i]);
                stream.writeInt(this.offsetsY[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Replaces all seven plot arrays with new ones sized to the stored count, so earlier offsets
     * and levels are dropped. On an exception the trace is printed; fields read so far keep their
     * new values, and the rest keep old values or stay zero in the fresh arrays.
     */
    public final void readState(DataInputStream stream) {
        try {
            this.prisonX = stream.readInt();
            this.prisonY = stream.readInt();
            this.hospitalX = stream.readInt();
            this.hospitalY = stream.readInt();
            this.prisonCol = stream.readByte();
            this.prisonRow = stream.readByte();
            this.prisonHeight = stream.readByte();
            this.hospitalCol = stream.readByte();
            this.hospitalRow = stream.readByte();
            this.hospitalHeight = stream.readByte();
            this.count = stream.readByte();
            this.plotCols = new byte[this.count];
            this.plotRows = new byte[this.count];
            this.types = new byte[this.count];
            this.owners = new byte[this.count];
            this.levels = new byte[this.count];
            this.offsetsX = new int[this.count];
            this.offsetsY = new int[this.count];
            for (byte i = 0; i < this.count; i++) {
                this.plotCols[i] = stream.readByte();
                this.plotRows[i] = stream.readByte();
                this.types[i] = stream.readByte();
                this.owners[i] = stream.readByte();
                this.levels[i] = stream.readByte();
                this.offsetsX[i] = stream.readInt();
                this.offsetsY[i] = stream.readInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * On a fresh game every plot starts empty (type 0, which paint skips) and unowned (-1);
     * levels, cells and offsets are left as they are. Country 1, 2 or 3 picks the prison and
     * hospital spots, and any other id keeps earlier values. On resume only the images load, since
     * readState already restored the map.
     */
    public final void loadImages() {
        if (!GameCanvas.resumeFlag) {
            this.count = (byte) this.offsetsX.length;
            this.types = new byte[this.count];
            this.owners = new byte[this.count];
            for (this.index = 0; this.index < this.count; this.index++) {
                this.types[this.index] = 0;
                this.owners[this.index] = -1;
            }
            switch (GameCanvas.countryId) {
                case 1:
                    this.prisonCol = 10;
                    this.prisonRow = 1;
                    this.hospitalCol = 1;
                    this.hospitalRow = 12;
                    this.prisonX = 157;
                    this.prisonY = 86;
                    this.hospitalX = -207;
                    this.hospitalY = 108;
                    break;
                case 2:
                    this.prisonCol = 10;
                    this.prisonRow = 1;
                    this.hospitalCol = 1;
                    this.hospitalRow = 10;
                    this.prisonX = 151;
                    this.prisonY = 88;
                    this.hospitalX = -162;
                    this.hospitalY = 92;
                    break;
                case 3:
                    this.prisonCol = 2;
                    this.prisonRow = 18;
                    this.hospitalCol = 2;
                    this.hospitalRow = 3;
                    this.prisonX = -350;
                    this.prisonY = 180;
                    this.hospitalX = -47;
                    this.hospitalY = 22;
                    break;
            }
        }
        this.houseImage1 = GameCanvas.loadImage("/level1house.png");
        this.houseImage2 = GameCanvas.loadImage("/level2house.png");
        this.houseImage3 = GameCanvas.loadImage("/level3house.png");
        this.researchImage = GameCanvas.loadImage("/scientificresearch.png");
        this.hotelImage = GameCanvas.loadImage("/hotal.png");
        this.bankImage = GameCanvas.loadImage("/bank.png");
        this.hospitalImage = GameCanvas.loadImage("/hospital.png");
        this.prisonImage = GameCanvas.loadImage("/prison.png");
    }
    
    /**
     * Each building's bottom-centre sits at camera plus offset, raised 6 pixels per level; for
     * example, camera (-40, 10), offset (100, 150) and level 2 give (60, 148).
     */
    public final void paint(Graphics graphics) {
        this.cameraX = GameCanvas.scrollX;
        this.cameraY = GameCanvas.scrollY;
        // Clips off the top 12 rows so buildings stay under that strip; the full 240 by 320 clip
        // is set back at the end for later drawing.
        graphics.setClip(0, 12, 240, 320);
        for (this.index = 0; this.index < this.count; this.index++) {
            this.drawX = this.cameraX + this.offsetsX[this.index];
            this.drawY = this.cameraY + this.offsetsY[this.index] - 6 * this.levels[this.index];
            // Type 0, 6 and unknown types are skipped here.
            switch (this.types[this.index]) {
                case 1:
                    graphics.drawImage(this.houseImage1, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(this.houseImage2, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 3:
                    graphics.drawImage(this.houseImage3, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 4:
                    graphics.drawImage(this.researchImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 5:
                    graphics.drawImage(this.hotelImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 7:
                    graphics.drawImage(this.bankImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
            }
        }
        // Hospital and prison are drawn after the plots, so they overlap them, and they are never
        // raised by level.
        this.drawX = this.hospitalX + this.cameraX;
        this.drawY = this.hospitalY + this.cameraY;
        // Anchored bottom-left, unlike the centred buildings above.
        graphics.drawImage(this.hospitalImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.LEFT);
        this.drawX = this.prisonX + this.cameraX;
        this.drawY = this.prisonY + this.cameraY;
        graphics.drawImage(this.prisonImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }
}
