/*
 * Holds five image properties for the report templates, each with its own getter and setter and no
 * checks between them; unset strings stay null and unset ints stay 0.
 */
package legacy.smart.util;

/**
 * An image file for the report templates: url, path, relative path and size in pixels.
 */
public class JmImageInfo
{
	private String url;
	private String path;
	private String relativePath;
	private int x;
	private int y;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getRelativePath()
	{
		return relativePath;
	}

	public void setRelativePath(String relativePath)
	{
		this.relativePath = relativePath;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}
}
