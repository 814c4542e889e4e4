package com.quanetia.ai.http.bean;

import java.util.List;

/**
 * Faces found by the detect service, with their attributes.
 */
public class AIFaceDetectRep {

    private List<FacesBean> faces;

    public List<FacesBean> getFaces() {
        return faces;
    }

    public static class FacesBean {
        /** AIConstant.MAN or AIConstant.WOMAN. */
        private int gender;
        private int age;
        private FaceFeaturesBean faceFeatures;

        public int getGender() {
            return gender;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public FaceFeaturesBean getFaceFeatures() {
            return faceFeatures;
        }
    }

    public static class FaceFeaturesBean {
        /** AIConstant.GLASSES ("None") when the face wears none. */
        private String glasses;

        public String getGlasses() {
            return glasses;
        }
    }
}
