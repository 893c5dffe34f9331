; Dinosaurs (theme) - sample card file for the printer stand-in
M109 S200
G28
G1 Z0.3 F1000
G1 X10 Y10 E1.0 F1200
G1 X50 Y10 E3.0
G1 X50 Y40 E4.5
G1 X10 Y40 E6.0
G1 Z10 F1000
M104 S0
G28 X0 Y0
