package com.syvetor.gaper.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
	public int id;
	public String url;
	public int degree;
	public int type; // 1: local file, 0: network url
}
