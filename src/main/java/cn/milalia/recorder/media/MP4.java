/*
 * Read-only view of a VideoInfoBase record for one recorded MP4; every getter, remove and getThumb
 * delegate straight to it. The constructor is private, so it cannot be created with new outside
 * this class.
 */
package cn.milalia.recorder.media;

import android.graphics.Bitmap;

import cn.milalia.core.biz.VideoInfoBase;

import java.util.HashMap;

/**
 * MP4文件的信息表
 */
public final class MP4 {
	private final VideoInfoBase vi;
	
	private MP4(VideoInfoBase src) {
		vi = src;
	}
	
	/**
	 * 本地文件路径
	 * @return 路径
	 */
	public final String getLocalPath() {
		return vi.getLocalPath();
	}
	
	/**
	 * 创建时间
	 * @return 时间
	 */
	public final long getCreateTime() {
		return vi.getCreateTime();
	}
	
	/**
	 * MP4文件信息中的精彩提示
	 * @return 精彩提示
	 */
	public String getText() {
		return vi.getText();
	}
	
	/**
	 * 录制时长
	 * @return 时长
	 */
	public final long getDuration() {
		return vi.getDuration();
	}
	
	/**
	 * 获取自定义属性
	 * @return 自定义属性表
	 */
	public HashMap<String, String> getCustomAttrs() {
		return vi.getCustomAttrs();
	}
	
	/**
	 * 移除视频
	 */
	public final void remove() {
		vi.remove();
	}
	
	/**
	 * 取缩略图
	 * @param position 截取的时间点
	 * @return 缩略图
	 */
	public final Bitmap getThumb(float position) throws Throwable {
		return vi.getThumb(position);
	}
	
	@Override
	public String toString() {
		// HashMap gives no fixed key order, so the order of fields in the printed text may vary.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("duration", getDuration());
		map.put("path", getLocalPath());
		map.put("createAt", getCreateTime());
		map.put("text", getText());
		map.put("attData", getCustomAttrs());
		return map.toString();
	}
	
}
