package org.apache.commons.wsclient.entity;

/**
 * 实体基类
 */
public class Domain {

}
