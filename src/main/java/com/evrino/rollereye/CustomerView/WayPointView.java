/*
 * Hosts WayPointRender in a translucent GL surface that redraws only on request. The methods that
 * change data, zoom or pan call requestRender afterwards, except translatef, whose change shows on
 * the next redraw. Zoom and pan are applied by writing the renderer's public fields directly. A
 * map file is parsed into vertex triples and patrol favourites before being handed to the
 * renderer.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.evrino.rollereye.Utils.CommonUtils;

import java.io.File;

public class WayPointView extends GLSurfaceView {
    WayPointRender renderer;
    private Context context;


    public WayPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Requests RGBA at 8 bits each, a 16-bit depth buffer and no stencil; the alpha channel
        // lets the surface be translucent.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new WayPointRender();
        setRenderer(renderer);
        // Frames are drawn only after requestRender, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);//设置黑场透明
    }

    public void update(float x, float y, float z) {
        renderer.update(x, y, z);
        requestRender();
    }

    public void update(float x, float y, float z, int attitude) {
        renderer.update(x, y, z,attitude);
        requestRender();
    }

    /**
     * Rejects a factor that would take zoom outside minScalef..maxScalef. Pan is multiplied by the
     * same factor so the point at the view centre stays put. Example: with pan 1 and zoom 0.5,
     * world x=-2 is at 0; after f=2, pan 2 and zoom 1 still map it to 0.
     */
    public void scalef(float f) {
        if (renderer.XScalef * f < renderer.minScalef) {
            return;
        }
        if (renderer.XScalef * f > renderer.maxScalef) {
            return;
        }
        renderer.XScalef *= f;
        renderer.YScalef *= f;
        renderer.ZScalef *= f;
        renderer.XTranslatef = 0.0f + renderer.XTranslatef * f;
        renderer.YTranslatef = 0.0f + renderer.YTranslatef * f;
        renderer.ZTranslatef = 0.0f + renderer.ZTranslatef * f;
        requestRender();
    }

    public void clear() {
        renderer.clearData();
        requestRender();
    }

    public void translatefX(float tx) {
        renderer.XTranslatef += tx;
        requestRender();
    }

    public void translatefY(float ty) {
        renderer.YTranslatef += ty;
        requestRender();
    }

    public void translatef(float tx, float ty, float tz) {
        renderer.XTranslatef += tx;
        renderer.YTranslatef += ty;
        renderer.ZTranslatef += tz;
    }

    /**
     * Each line is comma-separated: fields 1 to 3 are x, y, z, and field 11 equal to "1" also
     * marks a patrol favourite. The map holds three floats per line in file order.
     */
    public void setMapFile(File file) {
        String mapStr = CommonUtils.readTxtFile(file);
        String[] mapInfo = mapStr.split("\n");
        float[] map = null;
        if (mapInfo != null && mapInfo.length > 0) {
            map = new float[mapInfo.length * 3];
            for (int i = 0; i < mapInfo.length; i++) {
                String[] infos = mapInfo[i].split(",");
                if (infos.length > 11 && infos[11].equals("1")) {
                    renderer.addPatrolFavoriteWaypoint(Float.parseFloat(infos[1]), Float.parseFloat(infos[2]), Float.parseFloat(infos[3]));
                }
                map[i * 3] = Float.parseFloat(infos[1]);
                map[i * 3 + 1] = Float.parseFloat(infos[2]);
                map[i * 3 + 2] = Float.parseFloat(infos[3]);
            }
        }
        renderer.setMapList(map);
        requestRender();
    }

    /**
     * Marks the latest path position as an edit favourite; before any waypoint exists that
     * position is 0,0,0.
     */
    public void addEditFavoriteWaypoint() {
        float[] location = renderer.getCurrentLocation();
        renderer.addEditFavoriteWaypoint(location[0], location[1], location[2]);
        requestRender();
    }

    public float[] getCurrentLocation() {
        return renderer.getCurrentLocation();
    }

    /**
     * Sets the same view defaults as WayPointRender.clearData but keeps all point data.
     */
    public void resetScaleTranslate() {
        renderer.XScalef = renderer.minScalef * 2;
        renderer.YScalef = renderer.minScalef * 2;
        renderer.ZScalef = renderer.minScalef * 2;
        renderer.XTranslatef = 0.0f;
        renderer.YTranslatef = 0.0f;
        renderer.ZTranslatef = 0.0f;
        requestRender();
    }
}
