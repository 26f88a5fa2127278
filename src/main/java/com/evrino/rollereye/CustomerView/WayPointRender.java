/*
 * Draws a robot's travelled path on an OpenGL ES 1.x surface. The path sits over an optional map
 * outline, a half-disk backdrop, favourite-point discs and a marker at the latest position.
 * Callers push positions through update, which appends x,y,z triples to a shared list, and change
 * zoom and pan by writing the public scale and translate fields. Each onDrawFrame then rebuilds
 * vertex buffers from these lists. update, onDrawFrame and clearData are synchronized on the
 * renderer, so while they run a frame never sees a half-appended triple. Marker radii and arrow
 * length are divided by XScalef so markers keep their on-screen size while the path zooms.
 */
package com.evrino.rollereye.CustomerView;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static javax.microedition.khronos.opengles.GL10.GL_COLOR_BUFFER_BIT;
import static javax.microedition.khronos.opengles.GL10.GL_FLOAT;
import static javax.microedition.khronos.opengles.GL10.GL_LINES;
import static javax.microedition.khronos.opengles.GL10.GL_LINE_STRIP;
import static javax.microedition.khronos.opengles.GL10.GL_MODELVIEW;
import static javax.microedition.khronos.opengles.GL10.GL_POINTS;
import static javax.microedition.khronos.opengles.GL10.GL_PROJECTION;
import static javax.microedition.khronos.opengles.GL10.GL_TRIANGLES;
import static javax.microedition.khronos.opengles.GL10.GL_TRIANGLE_FAN;
import static javax.microedition.khronos.opengles.GL10.GL_VERTEX_ARRAY;

public class WayPointRender implements GLSurfaceView.Renderer {

    /**
     * Zoom limits enforced by WayPointView.scalef run from 0.25 to 3.0; the default zoom is twice
     * the minimum, 0.5.
     */
    public float minScalef = 0.25f;
    public float maxScalef = minScalef * 12;

    public float xrotate, yrotate = 0f;
    public float XScalef = minScalef * 2;
    public float YScalef = minScalef * 2;
    public float ZScalef = minScalef * 2;

    /**
     * Pan offsets are applied before the scale, so they move the picture in view units that zoom
     * does not stretch.
     */
    public float XTranslatef = 0.0f;
    public float YTranslatef = 0.0f;
    public float ZTranslatef = 0.0f;

    /**
     * Path as a flat x,y,z list; every three entries are one waypoint, oldest first.
     */
    private List<Float> mWayPointList = new ArrayList<>();
    /**
     * Map vertices as flat x,y,z triples, drawn pairwise as separate line segments; null means no
     * map.
     */
    private float[] mapList;

    private boolean needDrawBackArea = true;

    private List<Float> mEditFavoritePointList = new ArrayList<>();
    private List<Float> mPatrolFavoritePointList = new ArrayList<>();

    public float ratio;

    /**
     * Heading in degrees for the arrow at the latest waypoint; -1 means no heading, so a plain
     * point is drawn instead.
     */
    private int attitude = -1;

    public WayPointRender() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Alpha 0.2 lets the translucent surface show what lies behind it.
        gl.glClearColor(0, 0, 0, 0.2f);
        gl.glEnableClientState(GL_VERTEX_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // For a 1080x1920 viewport ratio is 0.5625, so the frustum spans ±0.5625 horizontally and
        // ±1 vertically and world units stay square.
        ratio = (float) width / height;

        gl.glMatrixMode(GL_PROJECTION);
        gl.glLoadIdentity();
        // Near and far planes at 3 and 7 pair with the camera distance of 7 set in onDrawFrame,
        // which looks at the z=0 plane where all geometry lies.
        gl.glFrustumf(-ratio, ratio, -1f, 1f, 3f, 7f);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Skips the whole frame, leaving the previous picture, when the path does not hold whole
        // x,y,z triples.
        if (mWayPointList.size() % 3 != 0) {
            return;
        }
        gl.glClear(GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL_VERTEX_ARRAY);
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glLoadIdentity();
        // Camera on the z axis 7 units out, looking at the origin with y up.
        GLU.gluLookAt(gl, 0f, 0f, 7f, 0f, 0f, 0f, 0f, 1f, 0f);

        // Translate comes before scale, so pan offsets are not multiplied by the zoom;
        // WayPointView.scalef rescales them itself.
        gl.glTranslatef(XTranslatef, YTranslatef, ZTranslatef);
        gl.glScalef(XScalef, YScalef, ZScalef);

        if (needDrawBackArea) {

            List<Float> centerlist = new ArrayList<>();
            centerlist.add(0.0f);
            centerlist.add(0.0f);
            centerlist.add(0.0f);
            // Backdrop half-disk of fixed radius 1.8 world units around the origin. With the last
            // argument false the radius is not divided by zoom, so it grows and shrinks with the
            // path.
            List<float[]> mCircleList = converFloatWithScaleCustomR(centerlist, 128, 1.8f, false);
            for (int m = 0; m < mCircleList.size(); m++) {
                float[] mCircle = mCircleList.get(m);
                gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(mCircle));
                gl.glColor4f(0.14f, 0.25f, 0.02f, 0.3f);
                gl.glPointSize(14f);
                gl.glDrawArrays(GL_TRIANGLE_FAN, 0, mCircle.length / 3);
            }

        }

        if (mapList != null) {
            // GL_LINES joins vertices 0-1, 2-3 and so on as separate segments; an odd trailing
            // vertex is not drawn.
            gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(mapList));
            gl.glColor4f(0.27f, 0.27f, 0.27f, 0.08f);
            gl.glPointSize(4f);
            gl.glLineWidth(4);
            gl.glDrawArrays(GL_LINES, 0, mapList.length / 3);//draw plan　map data
        }

        // Connected polyline through every waypoint in order.
        gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(converFloat(mWayPointList)));
        gl.glColor4f(0.21f, 0.76f, 0.9f, 0.7f);
        gl.glPointSize(8f);
        gl.glLineWidth(8);
        gl.glDrawArrays(GL_LINE_STRIP, 0, mWayPointList.size() / 3);//draw trip

        if (mEditFavoritePointList.size() > 0) {
            // Each favourite becomes a closed 64-segment disc around its x,y with radius
            // 0.1/XScalef.
            List<float[]> mCircleList = converFloatWithScale(mEditFavoritePointList, 64);
            for (int m = 0; m < mCircleList.size(); m++) {
                float[] mCircle = mCircleList.get(m);
                gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(mCircle));
                gl.glColor4f(0.21f, 0.76f, 0.9f, 0.0f);
                gl.glPointSize(14f);
                gl.glDrawArrays(GL_TRIANGLE_FAN, 0, mCircle.length / 3);
            }
        }

        if (mPatrolFavoritePointList.size() > 0) {
            List<float[]> mCircleList = converFloatWithScale(mPatrolFavoritePointList, 64);
            for (int m = 0; m < mCircleList.size(); m++) {
                float[] mCircle = mCircleList.get(m);
                gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(mCircle));
                gl.glColor4f(0.21f, 0.76f, 0.9f, 0.0f);
                gl.glPointSize(14f);
                gl.glDrawArrays(GL_TRIANGLE_FAN, 0, mCircle.length / 3);
            }
        }

        // With no heading only the last waypoint is drawn, as a point: first index size/3-1, count
        // 1.
        if (attitude == -1) {
            gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(converFloat(mWayPointList)));
            gl.glColor4f(1.0f, 0.0f, 0.0f, 0.8f);
            gl.glPointSize(12f);
            gl.glDrawArrays(GL_POINTS, mWayPointList.size() / 3 - 1, 1);
        } else {
            // heading arrow: triangle rotated by the attitude angle around the last waypoint
            float length = 0.4f / XScalef;
            float lastX = mWayPointList.get(mWayPointList.size() - 3);
            float lastY = mWayPointList.get(mWayPointList.size() - 2);
            float[] tArr = new float[9];
            tArr[0] = lastX;
            tArr[1] = lastY;
            tArr[2] = 0;
            // The two base corners are the local points (-L/4, -L) and (L/4, -L) rotated
            // counter-clockwise by attitude around the last waypoint, which is the tip. At
            // attitude 0 with L=0.8 they sit at lastX∓0.2, lastY-0.8, so the arrow points along
            // +y. At 90 they move to lastX+0.8, so it points along -x.
            tArr[3] = (float) (lastX + (-length / 4) * Math.cos(Math.toRadians(attitude)) - (-length) * Math.sin(Math.toRadians(attitude)));
            tArr[4] = (float) (lastY + (-length) * Math.cos(Math.toRadians(attitude)) + (-length / 4) * Math.sin(Math.toRadians(attitude)));
            tArr[5] = 0;
            tArr[6] = (float) (lastX + length / 4 * Math.cos(Math.toRadians(attitude)) - (-length) * Math.sin(Math.toRadians(attitude)));
            tArr[7] = (float) (lastY + (-length) * Math.cos(Math.toRadians(attitude)) + length / 4 * Math.sin(Math.toRadians(attitude)));
            tArr[8] = 0;
            gl.glVertexPointer(3, GL_FLOAT, 0, getFloatBuffer(tArr));
            gl.glColor4f(1.0f, 0.0f, 0.0f, 0.8f);
            gl.glDrawArrays(GL_TRIANGLES, 0, 3);
        }

        // The vertex array is enabled again at the start of every frame.
        gl.glDisableClientState(GL_VERTEX_ARRAY);
    }

    private float[] converFloat(List<Float> mPointList) {
        float[] p = new float[mPointList.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = mPointList.get(i);
        }
        return p;
    }

    /**
     * Builds one triangle-fan vertex array per point triple: len rim points counter-clockwise from
     * angle 0, plus the first rim point repeated to close the fan. Only x and y are read and z is
     * forced to 0. The radius is 0.1/XScalef, e.g. 0.2 at zoom 0.5, and with len 64 each array
     * holds 65 vertices, 195 floats.
     */
    private List<float[]> converFloatWithScale(List<Float> mPointList, int len) {
        float r;
        r = 0.1f / XScalef;   //半径长度
        List<float[]> floatList = new ArrayList<float[]>();
        for (int j = 0; j < mPointList.size() / 3; j++) {
            List<Float> p = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                //由中心向右开始逆时针计算
                p.add(mPointList.get(j * 3) + (float) (r * Math.cos(2 * Math.PI / len * i)));// 顶点的x坐标
                p.add(mPointList.get(j * 3 + 1) + (float) (r * Math.sin(2 * Math.PI / len * i)));// 顶点的y坐标
                p.add((float) 0);// 顶点的z坐标
            }
            p.add(mPointList.get(j * 3) + (float) (r * Math.cos(2 * Math.PI / len * 0)));// 顶点的x坐标
            p.add(mPointList.get(j * 3 + 1) + (float) (r * Math.sin(2 * Math.PI / len * 0)));// 顶点的y坐标
            p.add((float) 0);// 顶点的z坐标

            float[] pArr = new float[p.size()];
            for (int i = 0; i < pArr.length; i++) {
                pArr[i] = p.get(i);
            }
            floatList.add(pArr);
        }

        return floatList;
    }


    /**
     * Works like converFloatWithScale but sweeps only PI, giving a half-disk: len rim points from
     * 0 up to just under 180 degrees, plus an exact 180-degree point. The radius is radio divided
     * by XScalef when isInScaleChargelysatate is true, otherwise radio as given. For len 128 each
     * array has 129 vertices.
     */
    private List<float[]> converFloatWithScaleCustomR(List<Float> mPointList, int len, float radio, boolean isInScaleChargelysatate) {

        float r;
        if (isInScaleChargelysatate) {
            r = (float) radio / XScalef;   //半径长度
        } else {
            r = (float) radio;
        }

        List<float[]> floatList = new ArrayList<float[]>();
        for (int j = 0; j < mPointList.size() / 3; j++) {
            List<Float> p = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                p.add(mPointList.get(j * 3) + (float) (r * Math.cos(Math.PI / len * i)));// 顶点的x坐标
                p.add(mPointList.get(j * 3 + 1) + (float) (r * Math.sin(Math.PI / len * i)));// 顶点的y坐标
                //顶点的z坐标
                p.add((float) 0);
            }
            p.add(mPointList.get(j * 3) + (float) (r * Math.cos(Math.toRadians(180))));// 顶点的x坐标
            p.add(mPointList.get(j * 3 + 1) + (float) (r * Math.sin(Math.toRadians(180))));// 顶点的y坐标
            p.add((float) 0);// 顶点的z坐标

            float[] pArr = new float[p.size()];
            for (int i = 0; i < pArr.length; i++) {
                pArr[i] = p.get(i);
            }
            floatList.add(pArr);
        }

        return floatList;
    }

    /**
     * Copies the floats into a direct, native-order buffer as GL vertex pointers need, at 4 bytes
     * per float. It is rewound to position 0 so GL reads from the first value.
     */
    public static FloatBuffer getFloatBuffer(float pointList[]) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(pointList.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer buff = vbb.asFloatBuffer();
        buff.put(pointList);
        buff.position(0);
        return buff;
    }

    /**
     * Appends a waypoint unless it has the same x and y as the last one; z alone does not make a
     * new point, so a repeated position leaves the list unchanged.
     */
    public synchronized void update(float x, float y, float z) {
        if (mWayPointList.size() < 3 || mWayPointList.get(mWayPointList.size() - 3) != x || mWayPointList.get(mWayPointList.size() - 2) != y) {
            mWayPointList.add(x);
            mWayPointList.add(y);
            mWayPointList.add(z);
        }
        Log.i("mWayPointList.size()", "" + mWayPointList.size());
    }

    public void update(float x, float y, float z, int attitude) {
        update(x, y, z);
        // The attitude is stored even when the position was a duplicate, so the heading can change
        // in place.
        this.attitude = attitude;
        Log.i("mWayPointList", mWayPointList.size() + ",attitude:" + attitude);
    }

    public void setMapList(float[] mapList) {
        // Skips assignment when the new array has the same contents as the current one; passing
        // null clears the map.
        if (this.mapList != null && Arrays.equals(mapList, this.mapList)) {
            return;
        }
        this.mapList = mapList;
    }

    public void addEditFavoriteWaypoint(float x, float y, float z) {
        mEditFavoritePointList.add(x);
        mEditFavoritePointList.add(y);
        mEditFavoritePointList.add(z);
    }

    public void addPatrolFavoriteWaypoint(float x, float y, float z) {
        mPatrolFavoritePointList.add(x);
        mPatrolFavoritePointList.add(y);
        mPatrolFavoritePointList.add(z);
    }

    /**
     * Returns the last waypoint, or {0,0,0} while fewer than three values are stored.
     */
    public float[] getCurrentLocation() {
        float[] current = new float[3];
        if (mWayPointList.size() > 2) {
            current[0] = mWayPointList.get(mWayPointList.size() - 3);
            current[1] = mWayPointList.get(mWayPointList.size() - 2);
            current[2] = mWayPointList.get(mWayPointList.size() - 1);
        }
        return current;
    }

    /**
     * Restores every caller-set field to its initial value, including zoom 0.5, zero pan and no
     * heading.
     */
    public synchronized void clearData() {
        mWayPointList.clear();
        mEditFavoritePointList.clear();
        mPatrolFavoritePointList.clear();
        mapList = null;
        XScalef = minScalef * 2;
        YScalef = minScalef * 2;
        ZScalef = minScalef * 2;
        XTranslatef = 0.0f;
        YTranslatef = 0.0f;
        ZTranslatef = 0.0f;
        attitude = -1;
    }
}
