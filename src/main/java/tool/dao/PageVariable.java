/*
 * Holds the paging state of one query: zero-based page number npage, page size, row count, total
 * pages, record bounds and previous/next flags, which PageDialect.processPage fills for
 * normal-type paging. count derives totalpage and startrecord from the current fields, and equals
 * and hashCode use the same eight fields, leaving type out.
 */
package tool.dao;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

// **************************************************************
//   用来处理分页，里面的一些辅助函数
// **************************************************************
public class PageVariable  implements Serializable
{
	public int rowcount = 0;
	/**
	 * Only the value normal makes processPage run the count query.
	 */
	public String type = "normal";
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Zero-based; processPage resets a negative value to 0.
	 */
	public int npage = 0;
	/**
	 * Default 15; it is a divisor in count and processPage, so zero throws ArithmeticException.
	 */
	private int psize = 15;
	public int totalpage= 0;
	
	public int startrecord = 0;
	public int endrecord = 0;
	
	public boolean hasNextPage = false;
	public boolean hasPreviousPage = false;
	
	
	public PageVariable (  )
	{
		
	}
	  public String toString ()
	  {
		  
		  return JSON.toJSONString( this );
	  }
	  
	  

	  /**
	   * Copies the eight fields equals compares; type is not copied.
	   */
	  public void copy ( PageVariable pv )
	  {
	    hasNextPage = pv.hasNextPage;
	    hasPreviousPage = pv.hasPreviousPage;
	    npage = pv.npage;
	    setPsize(pv.getPsize());
	    rowcount = pv.rowcount;
	    startrecord = pv.startrecord;
	    totalpage = pv.totalpage;
	    endrecord = pv.endrecord;
	  }

	  
	  /**
	   * Joins the same eight fields equals compares into one string, so equal objects hash alike.
	   */
	  public  int hashCode ()
	  {
		  String s = hasNextPage+ "" + getPsize() + rowcount + startrecord + hasPreviousPage + totalpage + npage + endrecord;
		  
		  return s.hashCode (  );
		  
	  }
	  
	  public boolean equals ( Object obj )
	  {
		  try
		  {
			  // instanceof also accepts subclasses, and gives false for null.
			  if ( !( obj instanceof PageVariable ) )
			  {
				  return false;
			  }
			  
			  PageVariable pv = (PageVariable)obj;
			  
			  if 		(	hasNextPage 	!= pv.hasNextPage	 	||
				  			hasPreviousPage != pv.hasPreviousPage	||
				  			npage 			!= pv.npage			||
				  			getPsize() 			!= pv.getPsize() 			||
				  			rowcount 		!= pv.rowcount		||
				  			startrecord 	!= pv.startrecord		||
				  			totalpage 		!= pv.totalpage			||
				  			endrecord 		!= pv.endrecord)
			  {
				  return false;
			  }
			  else
			  {
				  return true;
			  }
		  }
		  catch ( Exception e )
		  {
			  e.printStackTrace (  );
			  return false;
		  }
		  
	  }
	

	/**
	 * A negative size becomes 1000000; zero is kept as given.
	 */
	public PageVariable ( int psize )
	{

		setPsize(psize);
		if (getPsize() < 0)
			setPsize(1000000);
	}

	/**
	 * Ceiling division: rowcount 31 and psize 15 give totalpage 3, and npage 2 gives the one-based
	 * startrecord 31.
	 */
	public void count()
	{
		totalpage= (rowcount + getPsize() - 1) / getPsize();
		startrecord = getPsize() * npage + 1;
	}

	public int getEndrecord() {
		return endrecord;
	}

	public void setEndrecord(int endrecord) {
		this.endrecord = endrecord;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}

	public boolean isHasPreviousPage() {
		return hasPreviousPage;
	}

	public void setHasPreviousPage(boolean hasPreviousPage) {
		this.hasPreviousPage = hasPreviousPage;
	}

	public int getNpage() {
		return npage;
	}

	public void setNpage(int npage) {
		this.npage = npage;
	}

	public int getPagesize() {
		return getPsize();
	}

	public void setPagesize(int pagesize) {
		this.setPsize(pagesize);
	}

	public int getRowcount() {
		return rowcount;
	}

	public void setRowcount(int rowcount) {
		this.rowcount = rowcount;
	}

	public int getStartrecord() {
		return startrecord;
	}

	public void setStartrecord(int startrecord) {
		this.startrecord = startrecord;
	}

	public int getTotalpage() {
		return totalpage;
	}

	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}

	public void setPsize(int psize) {
		this.psize = psize;
	}

	public int getPsize() {
		return psize;
	}

}
