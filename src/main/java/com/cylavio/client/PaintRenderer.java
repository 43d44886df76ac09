package com.cylavio.client;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one fixed three-point line through OpenGL ES 1.x.
 */
public class PaintRenderer implements GLSurfaceView.Renderer {
	
	Line line;
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    gl.glClearColor(0.3f, 0.5f, 0.0f, 0.5f);
	    
	    // Enable Smooth Shading, default not really needed.
	    gl.glShadeModel(GL10.GL_SMOOTH);
	    // Depth buffer setup.
	    gl.glClearDepthf(1.0f);
	    // Enables depth testing.
	    gl.glEnable(GL10.GL_DEPTH_TEST);
	    // The type of depth testing to do.
	    gl.glDepthFunc(GL10.GL_LEQUAL);
	    // Really nice perspective calculations.
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, 
	              GL10.GL_NICEST);
	    // GLSurfaceView calls onSurfaceCreated before onDrawFrame, so the buffers exist before
	    // renderGL first uses them.
	    line = new Line();
	    Pen pen = new Pen();
	    pen.setSize(0.2f);
	    pen.setColor(0x12c);
	    line.setPen(pen);
	    line.addPoint(new Point(-1, -1));
	    line.addPoint(new Point(0, 1));
	    line.addPoint(new Point(1, -1));
	    line.createBuffer(new ViewPort());
	    
	}

	

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();

	    // When using GL_MODELVIEW, you must set the view point
	    gl.glTranslatef(0.0f, 0.0f, -3.0f);
	    
	    line.renderGL(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// sets the current view port to the new size.
	    gl.glViewport(0, 0, width, height);
	
	    // Calculate the aspect ratio of the window
	    float aspect = (float) width / height;
	    // Select and reset the projection matrix
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    // Set the perspective of the window
	    gl.glFrustumf(-aspect, aspect, -1, 1, 1, 10);
	}

}
