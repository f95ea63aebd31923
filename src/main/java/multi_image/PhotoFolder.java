/*
 * Holds one image folder's display name, its number of images and the path of the image used as
 * its cover.
 */
package multi_image;

public class PhotoFolder {
	
	private String cover;
	private String name;
	private int count;
	
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	
}
