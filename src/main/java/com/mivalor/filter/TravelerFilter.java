/*
 * Builds a cost-distance raster around the center cell of the requested grid, starting from the
 * raster of an input node looked up by name. The constructor reads threshold costs from the config
 * and registers this node under its own name. createChild asks the parent for its raster and maps
 * each cell to a value parsed from the palette. It then sweeps accumulated travel costs outward
 * and back inward over square rings, and bands the totals into a palette raster built from the
 * thresholds. minNeighborCost is the relaxation step both sweeps share; it reads the 3x3 step
 * costs that createChild stores in a field before sweeping.
 */
package com.mivalor.filter;

import app.config.xml.ConfigNode;

import com.mivalor.areafiltering.Bounds;
import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.areafiltering.Node;
import com.mivalor.areafiltering.Raster;

import java.util.Map;

/** cost distance filter.
 *
 */
public final class TravelerFilter extends Node {
    /**
     * Step cost to each cell of the 3x3 block, indexed by x offset plus three times y offset (both
     * 0..2); createChild refills it on every call before the sweeps read it.
     */
    private float[] neighborCosts;
    
    /**
     * Band thresholds in config order; a cell's palette index in the result is the position of the
     * threshold it falls under.
     */
    private float[] costs;
    
    public TravelerFilter(ConfigNode config,Map namedNodes) {
        // The input defaults to the key _prev_ in the shared name map, and this node is put back
        // into that map under its own name once the costs are loaded.
        super(
            config.getStringOr("name","unnamed"),
            (Node)namedNodes.get(
                config.getStringOr("input","_prev_")
            )
        );
        //Load costs.
        
        String[] costStrings;
        costs = new float[
            (costStrings=config.getStringArray("costs",null)).length
        ];
        for (int i=0; i<costs.length; ++i) {
            // Float.parseFloat throws NumberFormatException on a non-numeric entry.
            costs[i] = Float.parseFloat(costStrings[i]);
        }

        namedNodes.put(getName(),this);
    }
    
    /** Computes a cost-distance raster from the parent's results.
     *
     */
    @Override
    public final Raster createChild(Bounds p,int width,int height,String paletteName) {
        long t = System.currentTimeMillis();
        
        Raster parentRaster = getParent().createChild(
            p,width,height,paletteName
        );
        // The parent's raster may be handed out again, so the costs go into a copy
        Raster centerRaster = new Raster(parentRaster.getWidth(),parentRaster.getHeight(),parentRaster.palette);
        
        GeometryUtil palette;
        // Each palette entry's text must parse as a byte (-128..127) or Byte.parseByte throws;
        // that number becomes the cell's travel divisor, so larger values make steps into the cell
        // cheaper.
        byte[] costsFromParent = new byte[(palette=centerRaster.palette).size()];
        for (int i=0; i<costsFromParent.length; ++i) {
            costsFromParent[i] = Byte.parseByte(palette.stringAt(i)); 
        }
        for (int i=0; i<centerRaster.getWidth(); ++i) {
            for (int j=0; j<centerRaster.getHeight(); ++j) {
                // The & 255 turns the signed stored byte into a 0..255 palette index.
                centerRaster.set(i,j,costsFromParent[parentRaster.get(i,j) & 255]);
            }
        }        

        //Set default(square cells!) neighborhood costs.
        neighborCosts = new float[9];
        // An orthogonal step is the bounds height per row times 100000, and a diagonal step is
        // about sqrt 2 times that; e.g. p.height 0.01 over 100 rows gives 10 and 14.1. The width
        // is not used, hence square cells.
        neighborCosts[0] = (float)((100000.0 * p.height) / height) * 1.41f;
        neighborCosts[1] = (float)((100000.0 * p.height) / height);
        neighborCosts[2] = (float)((100000.0 * p.height) / height) * 1.41f;
        neighborCosts[3] = (float)((100000.0 * p.height) / height);
        neighborCosts[4] = 0f;
        neighborCosts[5] = (float)((100000.0 * p.height) / height);
        neighborCosts[6] = (float)((100000.0 * p.height) / height) * 1.41f;
        neighborCosts[7] = (float)((100000.0 * p.height) / height);
        neighborCosts[8] = (float)((100000.0 * p.height) / height) * 1.41f;
        
        // For width 101 the center column is 50; for an even width of 100 it is 49, left of the
        // middle.
        int centerX = (width-1) / 2;
        int centerY = (height-1) / 2;

        FloatMatrix calculationMatrix = 
            new FloatMatrix(width,height);
        
        //Zero costs at the center.
        calculationMatrix.fill(Float.MAX_VALUE);
        // Every other cell starts at Float.MAX_VALUE, and adding a finite step to it rounds back
        // to MAX_VALUE, so unreached neighbors never win.
        calculationMatrix.set(centerX,centerY,0);
        
        //1st round: rings walked outward from the center.
        
        int maxRounds = Math.min(centerX,centerY);
        
        // Rings stop at radius maxRounds-1 so the 3x3 reads stay inside the matrix; e.g. 101x51
        // gives center (50,25) and radii 0..24, and cells outside the last ring keep MAX_VALUE.
        for (int roundNr=0; roundNr<maxRounds; ++roundNr) {
            //Top edge.
            for (int x=centerX-roundNr; x<=centerX+roundNr; ++x) {
                // Each edge walks along its side, so a cell can use the ring cell updated just
                // before it as well as the inner ring. Round 0 recomputes the center, which stays
                // 0 through its own zero step cost.
                calculationMatrix.set(x,centerY-roundNr,
                    minNeighborCost(calculationMatrix,centerRaster,x,centerY-roundNr)
                );
            }
                
            //Right-most edge.
            for (int y=centerY-roundNr+1; y<centerY+roundNr; ++y) {
                calculationMatrix.set(centerX+roundNr,y,
                    minNeighborCost(calculationMatrix,centerRaster,centerX+roundNr,y)
                );
            }
                
            //Bottom edge.
            for (int x=centerX+roundNr; x>=centerX-roundNr; --x) {
                calculationMatrix.set(x,centerY+roundNr,
                    minNeighborCost(calculationMatrix,centerRaster,x,centerY+roundNr)
                );
            }
                
            //Left edge.
            for (int y=centerY+roundNr-1; y>centerY-roundNr; --y) {
                calculationMatrix.set(centerX-roundNr,y,
                    minNeighborCost(calculationMatrix,centerRaster,centerX-roundNr,y)
                );
            }
        }
        
        //2nd round: rings walked inward back to the center.
        
        for (int roundNr=maxRounds-1; roundNr>=0; --roundNr) {
            //Left edge.
            for (int y=centerY-roundNr+1; y<centerY+roundNr; ++y) {
                // The inward sweep walks the edges in a different order, carrying low totals from
                // outer rings back toward the center so that paths which bend can still lower a
                // cell.
                calculationMatrix.set(centerX-roundNr,y,
                    minNeighborCost(calculationMatrix,centerRaster,centerX-roundNr,y)
                );
            }

            //Top edge.
            for (int x=centerX-roundNr; x<=centerX+roundNr; ++x) {
                calculationMatrix.set(x,centerY-roundNr,
                    minNeighborCost(calculationMatrix,centerRaster,x,centerY-roundNr)
                );
            }
                
            //Right-most edge.
            for (int y=centerY+roundNr-1; y>centerY-roundNr; --y) {
                calculationMatrix.set(centerX+roundNr,y,
                    minNeighborCost(calculationMatrix,centerRaster,centerX+roundNr,y)
                );
            }
                
            //Bottom edge.
            for (int x=centerX+roundNr; x>=centerX-roundNr; --x) {
                calculationMatrix.set(x,centerY+roundNr,
                    minNeighborCost(calculationMatrix,centerRaster,x,centerY+roundNr)
                );
            }
        }
        
        //Convert to palette raster
            
        //A raster to return.
        
        GeometryUtil paletteCreator = new GeometryUtil();
        for (int i=0; i<costs.length; ++i) {
            paletteCreator.intern(Float.toString(costs[i]));
        }
        
        Raster newRaster = new Raster(
            calculationMatrix.getWidth(),
            calculationMatrix.getHeight(),
            paletteCreator
        );
        
        // Cells under no threshold keep the index of other.
        newRaster.fill((byte)paletteCreator.intern("other"));
        
        for (int i=0; i<calculationMatrix.getWidth(); ++i) {
            for (int j=0; j<calculationMatrix.getHeight(); ++j) {
                for (byte k=0; k<costs.length; ++k) {
                    // The first threshold above the total wins; e.g. with costs {100,500}, 50 gets
                    // 0, 250 gets 1 and 900 keeps other.
                    if (calculationMatrix.get(i, j) < costs[k]) {
                        newRaster.set(i,j,k);
                        break;
                    }
                }
            }
        }
        
        System.out.println("TravelerFilter done in "+(System.currentTimeMillis()-t)+"ms");
        return newRaster;
    }
    
    /**
     * Relaxes one cell to the minimum over its 3x3 block, itself included, of the neighbor's total
     * plus that step cost divided by this cell's own value. The self term has step 0 and keeps the
     * current total, so a call never raises it. A cell value of 0 makes every step infinite and
     * the self term NaN; neither compares below MAX_VALUE, so such cells get MAX_VALUE.
     */
    private float minNeighborCost(FloatMatrix matrix,Raster r,int x,int y) {
        float cost;
        float result=Float.MAX_VALUE;
        byte paletteIndex = r.get(x,y);
        for (int i=0; i<3; ++i) {
            for (int j=0; j<3; ++j) {
                if (
                    (cost=
                        matrix.get(x+i-1,y+j-1)+
                        (neighborCosts[i+j*3] / paletteIndex)
                    ) < result
                ) {
                    result = cost;
                }    
            }
        }
        return result;
    }
}
