package com.velvatro.com.classnote.entity.chapter;

/**
 * Answer of course/get-course-students; callers read nothing of it.
 */
public class StudentType {
}
