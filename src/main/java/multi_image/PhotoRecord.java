/*
 * Pairs a selected image's position in the grid with its absolute file path.
 */
package multi_image;

/*
* @description: 多图选择时选中图的数据结构
*/
public class PhotoRecord {
	private int index;//该选中图的absolute位置
	private String path;//该选中图的绝对路径
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
}
