/*
 * Sends accelerometer and gyroscope readings to a remote host whose address comes from the
 * application object. Each sensor callback wraps a reading in a request and adds it to a bounded
 * queue. A worker thread, started in onResume and interrupted in onPause, takes requests from that
 * queue and posts each one to port 12305. The switches register or unregister each sensor, and for
 * the accelerometer and gyroscope they also post an enable or disable request at once. A control
 * socket on the same port runs from onCreate to onDestroy and only logs what it receives.
 */
package com.belnenex.sensormonitor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvremote.widget.SwitchButton;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class sensorMonitorActivity extends Activity implements SensorEventListener,
		CompoundButton.OnCheckedChangeListener{
	/**
	 * Limits the backlog of unsent readings, because onSensorChanged drops the oldest entry once
	 * this many are waiting.
	 */
	private static final int MAX_QUEUE_SIZE = 15;
	private final Object lock = new Object();
	private SensorManager mSensorManager;
	private Sensor mAcceSensor;
	private Sensor mGropSensor;
	private Sensor mOritationSensor;
	/**
	 * The sensor callback adds to this queue and the worker thread takes from it, and
	 * ArrayBlockingQueue handles the locking between the two threads.
	 */
	private BlockingQueue<SensorControlRequest> mQueue;
	private Thread sendTaskThread = null;
	/**
	 * Every outgoing request is addressed to this host, which stays empty until onCreate reads it
	 * from the application.
	 */
	private String m_control_ip = "";
	private ControlSocket controlSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_layout);

		m_control_ip = ((ContextApp) getApplication()).getIp();
		Log.e("SensorMonitor", "ip is " + m_control_ip);
		
		mQueue = new ArrayBlockingQueue<SensorControlRequest>(MAX_QUEUE_SIZE);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAcceSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGropSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mOritationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		((SwitchButton) findViewById(R.id.zhongli)).setOnCheckedChangeListener(this);
		((SwitchButton) findViewById(R.id.tuoluoyi)).setOnCheckedChangeListener(this);
		((SwitchButton) findViewById(R.id.fangxiang)).setOnCheckedChangeListener(this);
		
		controlSocket = new ControlSocket(12305 ,"MouseControlSocket");
		controlSocket.setRequestListener(new ControlSocket.RequestListener(){

			public void requestRecieved(UDPPacket request) {
				// The packet is parsed only so its control type can be logged, and nothing else
				// acts on it.
				SensorControlRequest sr = new SensorControlRequest(request);
				
				Log.e("SensorMonitor", "receive ..................." + sr.getControlType());
			}
		});
		controlSocket.start();
	}

	void setSensorEnabled(int sensorType, boolean enabled){
		SensorControlRequest ctrlReq = null;
		// Only the accelerometer and gyroscope have codes here, so any other type leaves ctrlReq
		// null and nothing is sent.
		switch(sensorType){
		case Sensor.TYPE_ACCELEROMETER:
			if(enabled)
				ctrlReq = new SensorControlRequest(258);
			else
				ctrlReq = new SensorControlRequest(259);
			break;
		case Sensor.TYPE_GYROSCOPE:
			if(enabled)
				ctrlReq = new SensorControlRequest(260);
			else
				ctrlReq = new SensorControlRequest(261);
			break;
		}
		if(ctrlReq != null) {
			Log.e("SensorMonitor", "sendrequest");
			ctrlReq.setRequestHost(m_control_ip);
			// This posts and closes on the caller's thread, which is the UI thread when called
			// from onCheckedChanged.
			ctrlReq.post(12305);
			ctrlReq.close();
		}
	}
	
	void startSensorTask(){
		sendTaskThread = new Thread(new Runnable(){
			public void run() {
				try{
					// take() blocks while the queue is empty. Interrupting the thread during that
					// wait throws InterruptedException, which the catch turns into the thread's
					// exit. Any exception from post also ends the loop, and sending resumes only
					// when onResume starts a new thread.
					while(!sendTaskThread.isInterrupted()){
						SensorControlRequest ctrlReq = mQueue.take();
						
						ctrlReq.setRequestHost(m_control_ip);
						ctrlReq.post(12305);
						ctrlReq.close();
					}
				}catch(Exception e){
					e.printStackTrace();
					Log.e("SensorMonitor", "the thread exit...........");
				}
			}
		});
		sendTaskThread.start();
	}
	
	void endSensorTask(){
		if(sendTaskThread != null){
			sendTaskThread.interrupt();
		}
	}
	
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		if(type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_GYROSCOPE){
			// drop the oldest event when the queue is full
			if(mQueue.size() >= MAX_QUEUE_SIZE){
				mQueue.poll();
			}
			// offer() is used instead of put() so the sensor callback never blocks; the poll above
			// makes room first. The values are copied into the request now, because the framework
			// reuses the event object.
			SensorControlRequest ctrlReq = new SensorControlRequest(257);
			ctrlReq.setSensorEvent(event);
			mQueue.offer(ctrlReq);
		}
	}

	@Override
	protected void onResume() {
		startSensorTask();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only the worker thread stops here, and the sensor listeners stay registered, so while
		// paused the queue keeps filling and holds just the newest 15 readings.
		endSensorTask();
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		controlSocket.stop();
		// This removes the listener from every sensor at once, which covers any switch still on
		// when the activity closes.
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	public void onClickClose(View v){
		finish();
	}
	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The orientation listener can be registered here, but onSensorChanged queues only
	 * accelerometer and gyroscope events, the streams the TV can be told of.
	 */
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		switch (button.getId()){
		case R.id.fangxiang:
			if(mOritationSensor!=null){
				if(checked){
					mSensorManager.registerListener(this, mOritationSensor, SensorManager.SENSOR_DELAY_FASTEST);
				}else{
					mSensorManager.unregisterListener(this, mOritationSensor);	
				}
			}
			break;
		case R.id.tuoluoyi:
			if(mGropSensor!=null){
				if(checked){
					mSensorManager.registerListener(this, mGropSensor, SensorManager.SENSOR_DELAY_FASTEST);
				}else{
					mSensorManager.unregisterListener(this, mGropSensor);	
				}
				// The request is sent for both states, but only on a device that has a gyroscope,
				// because the null check above skips the whole branch otherwise.
				setSensorEnabled(Sensor.TYPE_GYROSCOPE, checked);
			}
			break;
		case R.id.zhongli:
			if(mAcceSensor!=null){
				if(checked){
					// The accelerometer uses the GAME delay, while the gyroscope and orientation
					// sensors use FASTEST.
					mSensorManager.registerListener(this, mAcceSensor, SensorManager.SENSOR_DELAY_GAME);
					setSensorEnabled(Sensor.TYPE_ACCELEROMETER, true);
				}else{
					mSensorManager.unregisterListener(this, mAcceSensor);	
					setSensorEnabled(Sensor.TYPE_ACCELEROMETER, false);
				}
			}
			break;
		}
	}
}
