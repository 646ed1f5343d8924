/*
 * Paging holder: stores page, page size and total, and derives page count and first-row offset
 * from them.
 */
package org.apache.commons.wsclient.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页bean, 页码从1开始
 */
public class PageBean<T> {

	/** 当前页 **/
	private long page;
	/** 每页记录数量 **/
	private long pageSize = 15;
	/** 总记录数量 **/
	private long totalItems;
	/** 当前页的数据 **/
	private List<T> result = new ArrayList<T>();

	public PageBean() {
	}

	/**
	 * 页码大于总页数时取总页数, 所以没有数据时为第0页, 下一次请求 getPage()+1 即第1页
	 */
	public PageBean(long page, long pageSize, long totalItems) {
		// Set before page because the clamp calls getPages(): page 5, size 15 and 40 items give 3
		// pages, so page becomes 3.
		this.pageSize = pageSize;
		this.totalItems = totalItems;
		this.page = page > getPages() ? getPages() : page;
	}

	public PageBean(long page, long pageSize, long totalItems, List<T> result) {
		this(page, pageSize, totalItems);
		if (result != null) {
			this.result = result;
		}
	}

	/** 总页数 = ceil(totalItems / pageSize) **/
	public long getPages() {
		// Integer ceiling: (40 + 14) / 15 = 3; a size of 0 or less gives 0 instead of dividing by
		// zero.
		return pageSize <= 0 ? 0 : (totalItems + pageSize - 1) / pageSize;
	}

	/** 当前页第一条记录的位置(从0开始), 用于 limit ?, ? **/
	public long getStartItem() {
		// Page 3 of size 15 starts at 30; page 0 would give -15, hence the floor at 0.
		return Math.max(0, (page - 1) * pageSize);
	}

	public long getPage() {
		return page;
	}
	public void setPage(long page) {
		this.page = page;
	}
	public long getPageSize() {
		return pageSize;
	}
	public long getTotalItems() {
		return totalItems;
	}
	public List<T> getResult() {
		return result;
	}
	public void setResult(List<T> result) {
		this.result = result;
	}
}
