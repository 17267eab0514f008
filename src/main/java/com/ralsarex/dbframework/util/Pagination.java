/*
 * Holds paging state: setRange or the page constructor turns paging on when size is positive,
 * getCurrPage derives the page number from start and size, and count stays -1, read as 0 with
 * isNeedCount true, until setCount stores a total.
 */
package com.ralsarex.dbframework.util;

/**
 * 分页参数: 起始行(跳过的行数)、每页行数、总记录数。
 * 设了范围(setRange)才分页; 未取得总数前 isNeedCount 为真。
 */
public class Pagination {

	private int start;
	private int size = 20;
	private int count = -1;
	private boolean range;
	private boolean batch;

	public Pagination() {
	}

	/** 第 currPage 页(从 1 起), 每页 size 行 */
	public Pagination(int currPage, int size) {
		// Page 3 with size 20 gives start 40.
		setRange((currPage - 1) * size, size);
	}

	/** start: 跳过的行数; size: 每页行数 */
	public void setRange(int start, int size) {
		this.start = start;
		this.size = size;
		this.range = size > 0;
	}

	public boolean isRange() {
		return range;
	}

	public int getStart() {
		return start;
	}

	public int getSize() {
		return size;
	}

	public int getCurrPage() {
		// Start 45 with size 20 gives page 3; a size of zero or less always reports page 1.
		return size > 0 ? start / size + 1 : 1;
	}

	public int getCount() {
		return Math.max(count, 0);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isNeedCount() {
		return count < 0;
	}

	public boolean isBatch() {
		return batch;
	}

	public void setBatch(boolean batch) {
		this.batch = batch;
	}
}
